/*
 * Keeps a crop rectangle over a picture rectangle, turns touch events into a pending drag offset
 * or per-edge resize deltas, and on each draw rebuilds the visible rectangle from a base rectangle
 * plus those values. The rebuilt rectangle is clamped to the picture before it is painted with a
 * translucent veil outside it, a border, corner dots and a 4x4 grid. touch records state and draw
 * applies it, so a change shows only after the next draw. draw also refreshes the corner hit boxes
 * that the next ACTION_DOWN tests. The getters turn the result into picture-relative coordinates
 * and then bitmap pixels, mirroring the bitmap first when reversed.
 */
package tech.valnodor.huawei.pictureedit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.MotionEvent;

import tech.valnodor.huawei.view.L;

public class CropRectObject {
    /**
     * Base rectangle in screen coordinates; draw derives mResRect from it plus the pending
     * translation or edge deltas, and a finished resize writes its result back here.
     */
    RectF mInitRect = new RectF();
    /**
     * Rectangle actually drawn and reported by getCropRect; while cropping, draw overwrites it
     * from mInitRect on every call.
     */
    RectF mResRect = new RectF();
    /**
     * Hit boxes for the four corners, each a square of side 2 * SCALE_CIRCLES_SIZE centred on a
     * corner of mResRect and refreshed by updateScaleRects at the end of draw.
     */
    RectF mScaleRectTopLeft = null;
    RectF mScaleRectTopRight = null;
    RectF mScaleRectBottomLeft = null;
    RectF mScaleRectBottomRight = null;
    /**
     * Picture bounds that every clamp respects; only the constructors assign it.
     */
    RectF mPictureRect = new RectF();
    /**
     * Integer copy of the picture bounds, used as the starting region for the veil drawn outside
     * the crop.
     */
    Rect initRegionRect;
    Region r;
    Rect addRegionRect = new Rect();
    Path path;
    Paint paint = new Paint();
    Matrix matrix = new Matrix();
    /**
     * draw does nothing unless this is true; setType switches it with the type.
     */
    public boolean isCropping;
    private int mCurrentType;

    /**
     * Half the side of a corner hit box; checkScale keeps width (and height in free mode) at least
     * twice this, so the rectangle is never smaller than one hit box.
     */
    public static final int SCALE_CIRCLES_SIZE = 50;
    /**
     * Set by checkTranslate when a clamp hit that side; touch then stops the drag offset growing
     * further toward that side.
     */
    boolean mFreezeTranslateLeft = false;
    boolean mFreezeTranslateRight = false;
    boolean mFreezeTranslateTop = false;
    boolean mFreezeTranslateBottom = false;

    /**
     * Drag offset of mResRect from mInitRect, in whole pixels.
     */
    int mTranslationX = 0;
    int mTranslationY = 0;
    float mScaleX = 1;
    float mScaleY = 1;
    /**
     * Coordinates of the corner opposite the grabbed one, taken from mInitRect; comparing them
     * with mInitRect.right and bottom tells which edges move.
     */
    int mScalePointX = 0;
    int mScalePointY = 0;
    /**
     * For a resize, the down point; for a drag, the down point minus the current translation, so x
     * - mSavedX is the new total offset.
     */
    int mSavedX = 0;
    int mSavedY = 0;
    public int mTouchType = -1;

    public static final int TOUCH_TYPE_NONE = -1;
    public static final int TOUCH_TYPE_DRAG = 0;
    public static final int TOUCH_TYPE_SCALE = 1;

    /**
     * Edge deltas that draw adds to the rectangle during a resize; zeroed on the ACTION_UP that
     * ends it.
     */
    private float mAddLeft;
    private float mAddRight;
    private float mAddTop;
    private float mAddBottom;

    /**
     * Starts with the crop covering the whole picture, with mPictureRect, mInitRect and mResRect
     * all equal to initRect.
     */
    public CropRectObject(RectF initRect) {
        mPictureRect.set(initRect);
        initRegionRect = new Rect((int) mPictureRect.left, (int) mPictureRect.top, (int) mPictureRect.right, (int) mPictureRect.bottom);
        mInitRect.set(initRect);
        mResRect.set(initRect);
        r = new Region();
        matrix.reset();
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(6);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLUE);
        // Coming from TYPE_NONE, setType only stores the type and flips isCropping without calling
        // initRect; the next two lines undo both, leaving the object idle in TYPE_NONE until a
        // caller picks a type.
        setType(TYPE_FREE);
        isCropping = false;
        mCurrentType = TYPE_NONE;
        mScaleRectTopLeft = new RectF();
        mScaleRectTopRight = new RectF();
        mScaleRectBottomLeft = new RectF();
        mScaleRectBottomRight = new RectF();

    }

    /**
     * Clamps mResRect after edge deltas are added. Horizontally it keeps the rectangle inside the
     * picture and at least 100 wide by moving only the dragged edge: with right 500 and the left
     * edge pulled to 450, left becomes 400. Fixed ratios then derive height from width.
     */
    private void checkScale() {
        if (mResRect.left < mPictureRect.left) {
            L.d("croprect", "leftFence");
            mResRect.left = mPictureRect.left;
        }
        if (mResRect.right > mPictureRect.right) {
            L.d("croprect", "rightFence");
            mResRect.right = mPictureRect.right;
        }
        // mScalePointX equals mInitRect.right only when a left corner was grabbed, so the left
        // edge is the one that moves.
        if (mScalePointX == (int) mInitRect.right) {
            if (mResRect.left > mResRect.right - SCALE_CIRCLES_SIZE * 2)
                mResRect.left = mResRect.right - SCALE_CIRCLES_SIZE * 2;
        } else {
            if (mResRect.right < mResRect.left + SCALE_CIRCLES_SIZE * 2)
                mResRect.right = mResRect.left + SCALE_CIRCLES_SIZE * 2;
        }

        // Width divided by height for the fixed ratios; TYPE_34 gives 0.75, meaning 3 wide for 4
        // high.
        float currentK = 1;
        switch (mCurrentType) {
            case TYPE_11:
                currentK = 1;
                break;
            case TYPE_34:
                currentK = 3f / 4f;
                break;
            case TYPE_43:
                currentK = 4f / 3f;
                break;
            case TYPE_23:
                currentK = 2f / 3f;
                break;

        }

        if (mCurrentType == TYPE_FREE) {
            if (mResRect.top < mPictureRect.top) {
                L.d("croprect", "topFence");
                mResRect.top = mPictureRect.top;
            }
            if (mResRect.bottom > mPictureRect.bottom) {
                mResRect.bottom = mPictureRect.bottom;
                L.d("croprect", "bottomFence");
            }
            if (mScalePointY == (int) mInitRect.bottom) {
                if (mResRect.top > mResRect.bottom - SCALE_CIRCLES_SIZE * 2)
                    mResRect.top = mResRect.bottom - SCALE_CIRCLES_SIZE * 2;
            } else {
                if (mResRect.bottom < mResRect.top + SCALE_CIRCLES_SIZE * 2)
                    mResRect.bottom = mResRect.top + SCALE_CIRCLES_SIZE * 2;
            }
        } else {
            // Height follows width: with TYPE_34 and width 300 the height becomes 400, moved on
            // the top edge if a top corner was grabbed, else on the bottom.
            if (mScalePointY == (int) mInitRect.bottom) {
                mResRect.top = mResRect.bottom - mResRect.width() / currentK;
            } else {
                mResRect.bottom = mResRect.width() / currentK + mResRect.top;
            }

            // If the derived height passes the picture bottom, height is capped and width is
            // recomputed from it on the moving edge: top 300 and picture bottom 600 give height
            // 300 and, at 3:4, width 225.
            if (mResRect.bottom > mPictureRect.bottom) {

                mResRect.bottom = mPictureRect.bottom;
                if (mScalePointX == (int) mInitRect.right) {
                    mResRect.left = mResRect.right - mResRect.height() * currentK;
                } else {
                    mResRect.right = mResRect.left + mResRect.height() * currentK;
                }
                L.d("croprect", "bottomFence");
            }

            // Same correction when the derived height runs above the picture top.
            if (mResRect.top < mPictureRect.top) {
                mResRect.top = mPictureRect.top;
                if (mScalePointX == (int) mInitRect.right) {
                    mResRect.left = mResRect.right - mResRect.height() * currentK;
                } else {
                    mResRect.right = mResRect.left + mResRect.height() * currentK;
                }
                L.d("croprect", "bottomFence");
            }
        }
    }

    /**
     * Recentres each hit box on its corner, reusing the existing objects and creating one only if
     * the field is null; a corner at (100, 200) gives the box 50..150 by 150..250.
     */
    private void updateScaleRects() {
        if (mScaleRectTopLeft == null) {
            mScaleRectTopLeft = new RectF(mResRect.left - SCALE_CIRCLES_SIZE, mResRect.top - SCALE_CIRCLES_SIZE,
                    mResRect.left + SCALE_CIRCLES_SIZE, mResRect.top + SCALE_CIRCLES_SIZE);
        } else {
            mScaleRectTopLeft.left = mResRect.left - SCALE_CIRCLES_SIZE;
            mScaleRectTopLeft.top = mResRect.top - SCALE_CIRCLES_SIZE;
            mScaleRectTopLeft.right = mResRect.left + SCALE_CIRCLES_SIZE;
            mScaleRectTopLeft.bottom = mResRect.top + SCALE_CIRCLES_SIZE;
        }
        if (mScaleRectTopRight == null) {
            mScaleRectTopRight = new RectF(mResRect.right - SCALE_CIRCLES_SIZE, mResRect.top - SCALE_CIRCLES_SIZE,
                    mResRect.right + SCALE_CIRCLES_SIZE, mResRect.top + SCALE_CIRCLES_SIZE);
        } else {
            mScaleRectTopRight.left = mResRect.right - SCALE_CIRCLES_SIZE;
            mScaleRectTopRight.top = mResRect.top - SCALE_CIRCLES_SIZE;
            mScaleRectTopRight.right = mResRect.right + SCALE_CIRCLES_SIZE;
            mScaleRectTopRight.bottom = mResRect.top + SCALE_CIRCLES_SIZE;
        }
        if (mScaleRectBottomLeft == null) {
            mScaleRectBottomLeft = new RectF(mResRect.left - SCALE_CIRCLES_SIZE, mResRect.bottom - SCALE_CIRCLES_SIZE,
                    mResRect.left + SCALE_CIRCLES_SIZE, mResRect.bottom + SCALE_CIRCLES_SIZE);
        } else {
            mScaleRectBottomLeft.left = mResRect.left - SCALE_CIRCLES_SIZE;
            mScaleRectBottomLeft.top = mResRect.bottom - SCALE_CIRCLES_SIZE;
            mScaleRectBottomLeft.right = mResRect.left + SCALE_CIRCLES_SIZE;
            mScaleRectBottomLeft.bottom = mResRect.bottom + SCALE_CIRCLES_SIZE;
        }
        if (mScaleRectBottomRight == null) {
            mScaleRectBottomRight = new RectF(mResRect.right - SCALE_CIRCLES_SIZE, mResRect.bottom - SCALE_CIRCLES_SIZE,
                    mResRect.right + SCALE_CIRCLES_SIZE, mResRect.bottom + SCALE_CIRCLES_SIZE);
        } else {
            mScaleRectBottomRight.left = mResRect.right - SCALE_CIRCLES_SIZE;
            mScaleRectBottomRight.top = mResRect.bottom - SCALE_CIRCLES_SIZE;
            mScaleRectBottomRight.right = mResRect.right + SCALE_CIRCLES_SIZE;
            mScaleRectBottomRight.bottom = mResRect.bottom + SCALE_CIRCLES_SIZE;
        }
    }

    /**
     * Shifts the whole rectangle back inside the picture without changing its size and records
     * which sides were hit. Flags are cleared first, so a side unfreezes once a draw finds the
     * rectangle inside it again.
     */
    public void checkTranslate() {
        mFreezeTranslateLeft = false;
        mFreezeTranslateRight = false;
        mFreezeTranslateTop = false;
        mFreezeTranslateBottom = false;
        if (mResRect.left < mPictureRect.left) {
            mResRect.offsetTo(mPictureRect.left, mResRect.top);
            mFreezeTranslateLeft = true;
        }
        if (mResRect.right > mPictureRect.right) {
            mResRect.offset(mPictureRect.right - mResRect.right, 0);
            mFreezeTranslateRight = true;
        }
        if (mResRect.top < mPictureRect.top) {
            mResRect.offsetTo(mResRect.left, mPictureRect.top);
            mFreezeTranslateTop = true;
        }
        if (mResRect.bottom > mPictureRect.bottom) {
            mResRect.offset(0, mPictureRect.bottom - mResRect.bottom);
            mFreezeTranslateBottom = true;
        }
    }

    /**
     * Rebuilds the crop from mInitRect and the pending touch state, clamps it, paints it, and
     * refreshes the hit boxes.
     */
    public void draw(Canvas canvas) {
        if (isCropping) {
            L.d("TranslX", String.valueOf(mTranslationX));
            // Starting from the base rectangle each frame keeps offsets and deltas absolute from
            // touch-down instead of piling up between frames.
            mResRect.set(mInitRect);
            mResRect.offset(mTranslationX, mTranslationY);
            if (mTouchType == TOUCH_TYPE_DRAG) {
                checkTranslate();
                // The clamped offset is written back so the next move continues from where the
                // rectangle actually stopped.
                mTranslationX = Math.round(mResRect.left - mInitRect.left);
                mTranslationY = Math.round(mResRect.top - mInitRect.top);
            } else {
                // Runs for every touch type except drag; outside a resize the deltas are zero
                // after ACTION_UP, so this only reapplies checkScale.
                mResRect.bottom += mAddBottom;
                mResRect.top += mAddTop;
                mResRect.right += mAddRight;
                mResRect.left += mAddLeft;
                L.d("croprect", " addBottom: " + mAddBottom + " addTop: " + mAddTop + " addRight: " + mAddRight + " addLeft: " + mAddLeft);
                checkScale();
            }
            // Veil: the picture region minus the crop rectangle, filled in white at alpha 100.
            r.set(initRegionRect);
            addRegionRect.left = (int) mResRect.left;
            addRegionRect.top = (int) mResRect.top;
            addRegionRect.right = (int) mResRect.right;
            addRegionRect.bottom = (int) mResRect.bottom;
            r.op(addRegionRect, Region.Op.DIFFERENCE);
            path = r.getBoundaryPath();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(100, 255, 255, 255));
            canvas.drawPath(path, paint);
            // One Paint serves the veil, border, dots and grid, so style and colour are set again
            // before each part.
            paint.setColor(Color.BLUE);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            canvas.drawRect(mResRect, paint);


            paint.setStyle(Paint.Style.FILL);

            canvas.drawCircle(mResRect.left, mResRect.top, 20, paint);
            canvas.drawCircle(mResRect.left, mResRect.bottom, 20, paint);
            canvas.drawCircle(mResRect.right, mResRect.top, 20, paint);
            canvas.drawCircle(mResRect.right, mResRect.bottom, 20, paint);

            paint.setStyle(Paint.Style.STROKE);

            // Grid spacing is a quarter of each side, truncated; a width of 403 puts lines at 100,
            // 200 and 300, leaving a last column 103 wide.
            int offsetX = (int) (mResRect.width() / 4f);
            int offsetY = (int) (mResRect.height() / 4f);
            canvas.drawLine(mResRect.left + offsetX, mResRect.top, mResRect.left + offsetX, mResRect.bottom, paint);
            canvas.drawLine(mResRect.left + offsetX * 2, mResRect.top, mResRect.left + offsetX * 2, mResRect.bottom, paint);
            canvas.drawLine(mResRect.left + offsetX * 3, mResRect.top, mResRect.left + offsetX * 3, mResRect.bottom, paint);

            canvas.drawLine(mResRect.left, mResRect.top + offsetY, mResRect.right, mResRect.top + offsetY, paint);
            canvas.drawLine(mResRect.left, mResRect.top + offsetY * 2, mResRect.right, mResRect.top + offsetY * 2, paint);
            canvas.drawLine(mResRect.left, mResRect.top + offsetY * 3, mResRect.right, mResRect.top + offsetY * 3, paint);

            // Done last so the next ACTION_DOWN tests the corners just drawn.
            updateScaleRects();
        }
    }

    /**
     * Base rectangle relative to the picture's top-left corner.
     */
    public RectF getCropInitRect() {
        return new RectF(mInitRect.left - mPictureRect.left, mInitRect.top - mPictureRect.top,
                mInitRect.right - mPictureRect.left, mInitRect.bottom - mPictureRect.top);
    }

    /**
     * Current rectangle relative to the picture's top-left: picture left 40 and crop left 140 give
     * 100.
     */
    public RectF getCropRect() {
        return new RectF(mResRect.left - mPictureRect.left, mResRect.top - mPictureRect.top,
                mResRect.right - mPictureRect.left, mResRect.bottom - mPictureRect.top);
    }

    /**
     * Maps the crop into bitmap pixels by dividing by the matrix's x scale, which is used for both
     * axes: left 100 at scale 0.5 becomes pixel 200. When reversed, the bitmap is mirrored first
     * so it matches the mirrored rectangle.
     */
    public Bitmap getCroppedBitmap(Bitmap bmp, Matrix matrix) {
        RectF cr = getCropRect();
        float[] values = new float[9];
        matrix.getValues(values);
        float scaleX = values[Matrix.MSCALE_X];
        if (reverse) {
            Matrix m = new Matrix();
            m.setScale(-1, 1);
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
        }
        return Bitmap.createBitmap(bmp, (int) (cr.left / scaleX), (int) (cr.top / scaleX), (int) (cr.width() / scaleX), (int) (cr.height() / scaleX));
    }

    /**
     * Same mapping for the base rectangle; returns null when it has zero width or height instead
     * of asking createBitmap for an empty region.
     */
    public Bitmap getCroppedInitBitmap(Bitmap bmp, Matrix matrix) {
        RectF cr = getCropInitRect();
        float[] values = new float[9];
        matrix.getValues(values);
        float scaleX = values[Matrix.MSCALE_X];
        if (reverse) {
            Matrix m = new Matrix();
            m.setScale(-1, 1);
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
        }
        if (cr.width() != 0 && cr.height() != 0)
            return Bitmap.createBitmap(bmp, (int) (cr.left / scaleX), (int) (cr.top / scaleX), (int) (cr.width() / scaleX), (int) (cr.height() / scaleX));
        else return null;
    }

    public Rect getInitRegionRect() {
        return initRegionRect;
    }

    /**
     * Sets the base rectangle to the largest one of the chosen ratio that fits the picture, then
     * centres it. On an 800x600 picture, TYPE_34 gives 600*3/4 = 450 ≤ 800, so 450x600 shifted
     * right by 175. Integer arithmetic truncates each size.
     */
    public void initRect() {
        int w = (int) mPictureRect.width();
        int h = (int) mPictureRect.height();
        switch (mCurrentType) {
            case TYPE_11:
                int side = h <= w ? h : w;
                mInitRect = new RectF(mPictureRect.left, mPictureRect.top, mPictureRect.left + side, mPictureRect.top + side);
                break;
            case TYPE_34:
                if (h * 3 / 4 <= w)
                    mInitRect = new RectF(mPictureRect.left, mPictureRect.top, mPictureRect.left + h * 3 / 4, mPictureRect.bottom);
                else mInitRect = new RectF(mPictureRect.left, mPictureRect.top, mPictureRect.right, mPictureRect.top + w * 4 / 3);
                break;
            case TYPE_43:
                // TYPE_43 on 800x600: 800*3/4 = 600 is not above 600, so width stays 800 and
                // height becomes 600.
                if (w * 3 / 4 > h)
                    mInitRect = new RectF(mPictureRect.left, mPictureRect.top, mPictureRect.left + h * 4 / 3, mPictureRect.bottom);
                else mInitRect = new RectF(mPictureRect.left, mPictureRect.top, mPictureRect.right, mPictureRect.top + w * 3 / 4);
                break;
            case TYPE_23:
                if (h * 2 / 3 <= w)
                    mInitRect = new RectF(mPictureRect.left, mPictureRect.top, mPictureRect.left + h * 2 / 3, mPictureRect.bottom);
                else mInitRect = new RectF(mPictureRect.left, mPictureRect.top, mPictureRect.right, mPictureRect.top + w * 3 / 2);
                break;
            case TYPE_FREE:
            default:
                mInitRect = new RectF(mPictureRect);

        }
        // Every case starts at the picture's top-left corner, so this offset centres the result on
        // both axes.
        mInitRect.offset((mPictureRect.width() - mInitRect.width()) / 2, (mPictureRect.height() - mInitRect.height()) / 2);
    }

    /**
     * Places the base rectangle from fractions of the picture size, in the order left, right,
     * bottom, top; with width 1000, left 0 and l = 0.1 the left edge is 100. Left keeps fractions,
     * while the other three edges are truncated to whole pixels.
     */
    public void setPaddings(float l, float r, float b, float t) {
        mInitRect.left = mPictureRect.width() * l + mPictureRect.left;
        mInitRect.top = (int) (mPictureRect.height() * t) + mPictureRect.top;
        mInitRect.right = (int) (mPictureRect.width() * r) + mPictureRect.left;
        mInitRect.bottom = (int) (mPictureRect.height() * b) + mPictureRect.top;
        mResRect.set(mInitRect);
    }

    boolean reverse = false;

    /**
     * Mirrors the base rectangle about the picture's vertical centre and negates the drag offset,
     * so the crop stays over the same content once the image is flipped. With picture 0..1000, the
     * span 100..400 becomes 600..900.
     */
    public void setReverse(boolean reverse) {
        if (this.reverse != reverse) {
            this.reverse = reverse;
            mTranslationX = -mTranslationX;
            RectF oldInitRect = new RectF(mInitRect);
            mInitRect.right = (mPictureRect.right - oldInitRect.left) + mPictureRect.left;
            mInitRect.left = (mPictureRect.right - oldInitRect.right) + mPictureRect.left;
            // Clamps left to zero and right to the picture's right edge.
            if (mInitRect.left < 0) mInitRect.left = 0;
            if (mInitRect.right > mPictureRect.right) mInitRect.right = mPictureRect.right;
            mResRect.set(mInitRect);
            mResRect.offset(mTranslationX, mTranslationY);
            // While cropping, draw rebuilds addRegionRect from mResRect anyway.
            addRegionRect.left = (int) mInitRect.left;
            addRegionRect.right = (int) mInitRect.right;
        }
    }


    public static final int TYPE_NONE = 0;
    public static final int TYPE_FREE = 1;
    public static final int TYPE_43 = 2;
    public static final int TYPE_11 = 3;
    public static final int TYPE_34 = 4;
    public static final int TYPE_23 = 5;

    /**
     * Returns true only when the cropping on/off state changes. Switching between two non-NONE
     * types clears the drag offset and rebuilds the base rectangle with initRect. Switching to or
     * from TYPE_NONE keeps the old rectangle: NONE to TYPE_11 keeps it, FREE to TYPE_11 recentres
     * a square.
     */
    public boolean setType(int type) {
        L.d("settype", String.valueOf(type));
        if (type != mCurrentType) {
            if (mCurrentType == TYPE_NONE || type == TYPE_NONE)
                mCurrentType = type;
            else {
                mCurrentType = type;
                mTranslationX = 0;
                mTranslationY = 0;
                initRect();
            }
        }
        if (isCropping != (type != TYPE_NONE)) {
            isCropping = type != TYPE_NONE;
            return true;
        }
        return false;
    }

    /**
     * On ACTION_DOWN, picks the gesture; any other action updates it. Corners are tested before
     * the body, and in the order top-left, top-right, bottom-left, bottom-right, because the hit
     * boxes reach inside the rectangle. Before the first draw the boxes are empty, so a down touch
     * can only start a drag.
     */
    public void touch(int x, int y, MotionEvent extra) {
        if (extra.getAction() == MotionEvent.ACTION_DOWN) {
            if (mScaleRectTopLeft.contains(x, y)) {
                // The anchor is the opposite corner, here bottom-right for a top-left grab.
                mScalePointX = (int) mInitRect.right;
                mScalePointY = (int) mInitRect.bottom;
                mSavedX = x;
                mSavedY = y;
                mTouchType = TOUCH_TYPE_SCALE;
            } else if (mScaleRectTopRight.contains(x, y)) {
                mScalePointX = (int) mInitRect.left;
                mScalePointY = (int) mInitRect.bottom;
                mSavedX = x;
                mSavedY = y;
                mTouchType = TOUCH_TYPE_SCALE;
            } else if (mScaleRectBottomLeft.contains(x, y)) {
                mScalePointX = (int) mInitRect.right;
                mScalePointY = (int) mInitRect.top;
                mSavedX = x;
                mSavedY = y;
                mTouchType = TOUCH_TYPE_SCALE;
            } else if (mScaleRectBottomRight.contains(x, y)) {
                mScalePointX = (int) mInitRect.left;
                mScalePointY = (int) mInitRect.top;
                mSavedX = x;
                mSavedY = y;
                mTouchType = TOUCH_TYPE_SCALE;
            } else if (mResRect.contains(x, y)) {
                mTouchType = TOUCH_TYPE_DRAG;
                // With an offset of 30 and a down point at 200, the saved value is 170; a move to
                // 250 then gives an offset of 80.
                mSavedX = x - mTranslationX;
                mSavedY = y - mTranslationY;
            } else mTouchType = TOUCH_TYPE_NONE;
        } else {
            if (mTouchType == TOUCH_TYPE_DRAG) {
                // A larger offset means moving right or down. It is refused only toward a side
                // that the last draw froze, so moving away from a hit edge still works.
                if (x - mSavedX > mTranslationX) {
                    if (!mFreezeTranslateRight) mTranslationX = x - mSavedX;
                } else {
                    if (!mFreezeTranslateLeft) mTranslationX = x - mSavedX;
                }
                if (y - mSavedY > mTranslationY) {
                    if (!mFreezeTranslateBottom) mTranslationY = y - mSavedY;
                } else {
                    if (!mFreezeTranslateTop) mTranslationY = y - mSavedY;
                }
            } else if (mTouchType == TOUCH_TYPE_SCALE) {
                // Ending a resize bakes the last drawn mResRect into mInitRect and clears the
                // offset and deltas, so the next draw reproduces the same rectangle. A drag keeps
                // its offset instead.
                if (extra.getAction() == MotionEvent.ACTION_UP) {
                    mScaleX = 1;
                    mScaleY = 1;
                    mScalePointX = 0;
                    mScalePointY = 0;
                    mTranslationX = 0;
                    mTranslationY = 0;
                    mAddLeft = 0;
                    mAddRight = 0;
                    mAddBottom = 0;
                    mAddTop = 0;
                    mInitRect = new RectF(mResRect);
                } else if (mCurrentType == TYPE_FREE) {
                    if (mScalePointX == (int) mInitRect.right) mAddLeft = (x - mSavedX);
                    else mAddRight = x - mSavedX;
                    if (mScalePointY == (int) mInitRect.bottom) mAddTop = y - mSavedY;
                    else mAddBottom = y - mSavedY;
                } else {
                    // Fixed ratios move only a horizontal edge by the average of both distances,
                    // computed in integers before widening. The sign comes from dx, and dx zero
                    // counts as positive. dx -30 and dy 50 give mAddLeft -40; checkScale then
                    // derives the height.
                    float avOffset = (Math.abs(x - mSavedX) + Math.abs(y - mSavedY)) / 2;
                    if (mScalePointX == (int) mInitRect.right) {
                        if (x == mSavedX) mAddLeft = avOffset;
                        else mAddLeft = avOffset * Math.signum(x - mSavedX);
                    } else {
                        if (x == mSavedX) mAddRight = avOffset;
                        else mAddRight = avOffset * Math.signum(x - mSavedX);
                    }
                }
            }
        }
    }

    /**
     * Copies the rectangles into new objects, but the region, path, paint and matrix are shared by
     * reference with the source. The edge deltas are not copied and start at zero.
     */
    public CropRectObject(CropRectObject clone) {
        mCurrentType = clone.mCurrentType;
        isCropping = clone.isCropping;
        mInitRect = new RectF(clone.mInitRect);
        mResRect = new RectF(clone.mResRect);
        mScaleRectTopLeft = new RectF(clone.mScaleRectTopLeft);
        mScaleRectTopRight = new RectF(clone.mScaleRectTopRight);
        mScaleRectBottomLeft = new RectF(clone.mScaleRectBottomLeft);
        mScaleRectBottomRight = new RectF(clone.mScaleRectBottomRight);
        mPictureRect = new RectF(clone.mPictureRect);
        r = clone.r;
        initRegionRect = new Rect(clone.initRegionRect);
        addRegionRect = new Rect(clone.addRegionRect);
        path = clone.path;
        paint = clone.paint;
        matrix = clone.matrix;
        mFreezeTranslateLeft = clone.mFreezeTranslateLeft;
        mFreezeTranslateRight = clone.mFreezeTranslateRight;
        mFreezeTranslateTop = clone.mFreezeTranslateTop;
        mFreezeTranslateBottom = clone.mFreezeTranslateBottom;

        mTranslationX = clone.mTranslationX;
        mTranslationY = clone.mTranslationY;
        mScaleX = clone.mScaleX;
        mScaleY = clone.mScaleY;
        mScalePointX = clone.mScalePointX;
        mScalePointY = clone.mScalePointY;
        mSavedX = clone.mSavedX;
        mSavedY = clone.mSavedY;
        mTouchType = clone.mTouchType;
        reverse = clone.reverse;
    }
}
