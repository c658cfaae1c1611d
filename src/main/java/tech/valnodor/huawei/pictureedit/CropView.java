/*
 * Displays a bitmap scaled to fit a surface and lets the user drag a crop rectangle over it,
 * producing the cropped bitmap on request. setMainBitmap fixes the canvas size, and scaleToFit
 * maps the bitmap into that area. It also builds two crop objects: a live one edited by touch, and
 * a saved copy that crop(true) commits to and crop(false) restores from. A background DrawThread,
 * started when the surface is created, repeatedly paints the fitted bitmap and the live crop
 * overlay. It reads the matrix, bitmaps and crop object that the UI-thread methods replace.
 */
package tech.valnodor.huawei.pictureedit;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import tech.valnodor.huawei.view.L;

public class CropView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * currentBitmap is the draw thread's cached, already scaled copy of mMainBitmap.
     */
    Bitmap mMainBitmap = null,
            currentBitmap = null;
    int mCanvasWidth,
            mCanvasHeight;


    /**
     * mPictureRect is where the fitted bitmap lies on the canvas, in canvas pixels.
     */
    RectF mPictureRect = new RectF(),
            mCroppedPictureRect = new RectF();

    Matrix mFitMatrix = new Matrix();

    public CropRectObject mCropRectObject;
    CropRectObject mSavedCropRectObject;

    float leftPadding, bottomPadding, rightPadding, topPadding;

    DrawThread drawThread;

    Context mContext;

    public CropView(Context context) {
        super(context);
        // Only this constructor stores the context and registers the surface callback; the two
        // below just call super.
        mContext = context;
        setBackgroundColor(0);

        getHolder().setFormat(PixelFormat.TRANSPARENT);
        getHolder().addCallback(this);
    }

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CropView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMainBitmap(Bitmap mainBitmap, int canvasWidth, int canvasHeight) {
        // The first non-null bitmap fixes the canvas size; later calls reuse it and go through
        // switchMainBitmap, and a null bitmap is ignored.
        if (mMainBitmap == null){
            if (mainBitmap != null) {
                mMainBitmap = mainBitmap;
                mCanvasWidth = canvasWidth;
                mCanvasHeight = canvasHeight;

                mFitMatrix.reset();
                scaleToFit();
            }
        }else{
            switchMainBitmap(mainBitmap);
        }
    }

    public void scaleToFit() {
        if(mMainBitmap != null) {
            RectF bitmapRect = new RectF(0, 0, mMainBitmap.getWidth(), mMainBitmap.getHeight());
            RectF canvasRect = new RectF(0, 0, mCanvasWidth, mCanvasHeight);

            // CENTER keeps the aspect ratio; for example a 2000x1000 bitmap in a 1000x1000 canvas
            // gets scale 0.5 and a 250 pixel vertical offset, giving mPictureRect (0, 250, 1000,
            // 750).
            mFitMatrix.setRectToRect(bitmapRect, canvasRect, Matrix.ScaleToFit.CENTER);
            mFitMatrix.mapRect(mPictureRect, bitmapRect);
            mCroppedPictureRect.set(mPictureRect);
            // Both crop objects are rebuilt over the whole picture, so any crop in progress is
            // discarded; the paddings from setCrop are applied only here, so setCrop must come
            // first.
            mCropRectObject = new CropRectObject(mPictureRect);
            mSavedCropRectObject = new CropRectObject(mPictureRect);

            if (mCropRectObject == null) {
                mCropRectObject = new CropRectObject(mPictureRect);
            }
            mCropRectObject.setPaddings(leftPadding, rightPadding, bottomPadding, topPadding);
            mSavedCropRectObject.setPaddings(leftPadding, rightPadding, bottomPadding, topPadding);
            // The host is told to refresh its cropped preview only if the context implements
            // CroppedBitmapCallback.
            if (mContext instanceof CroppedBitmapCallback) {
                ((CroppedBitmapCallback) mContext).updateCroppedBitmap();
            }
        }
    }

    public void switchMainBitmap(Bitmap mainBitmap){
        if (mainBitmap != null) {
            mMainBitmap = mainBitmap;
            scaleToFit();
        }
    }

    public void recycle() {
        if (mMainBitmap != null) {
            mMainBitmap.recycle();
            mMainBitmap = null;
        }
        if (currentBitmap != null) {
            currentBitmap.recycle();
            currentBitmap = null;
        }
    }

    public Bitmap getCroppedBitmap() {
        return mCropRectObject.getCroppedBitmap(mMainBitmap, mFitMatrix);
    }
    public Bitmap getCroppedInitBitmap() {
        return mCropRectObject.getCroppedInitBitmap(mMainBitmap, mFitMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true consumes ACTION_DOWN, which Android requires before it delivers the rest
        // of the gesture to this view.
        mCropRectObject.touch((int) event.getX(), (int) event.getY(), event);
        return true;
    }

    public void reverseCropRect(boolean needToReverse) {
        // Applied to both objects so that restoring with crop(false) keeps the mirror state.
        mCropRectObject.setReverse(needToReverse);
        mSavedCropRectObject.setReverse(needToReverse);
    }

    //-------------SurfaceHolder callback--------------
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        L.d("performance check","surface create ");
        // A new thread is built on each creation because a finished Thread cannot be started
        // again.
        drawThread = new DrawThread(getHolder(), getResources());
        drawThread.setRunning(true);
        drawThread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        L.d("performance check","surface change ");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        L.d("performance check","surface destroy ");
        boolean retry = true;
        if(drawThread != null) {
            drawThread.setRunning(false);
            // The UI thread waits until the draw thread has left its loop, retrying after
            // interrupts, so no frame is drawn once the surface is gone.
            while (retry) {
                try {
                    drawThread.join();
                    drawThread = null;
                    retry = false;
                } catch (InterruptedException e) {
                    // we will try it again and again...
                }
            }
        }
    }

    public void pauseDraw() {
        if(drawThread != null && drawThread.running)
            surfaceDestroyed(null);
    }

    public void resumeDraw() {
        if(drawThread == null && getHolder().getSurface().isValid())
            surfaceCreated((SurfaceHolder) null);
    }

    public void setCrop(float left, float right, float bottom, float top) {
        this.leftPadding = left;
        this.rightPadding = right;
        this.bottomPadding = bottom;
        this.topPadding = top;
    }

    public void crop(boolean need) {
        L.d("performance check","crop ");
        if(mCropRectObject != null) {
            // true commits the live rectangle as the new saved state; false discards edits by
            // copying the saved one back.
            if (need) {
                mSavedCropRectObject = new CropRectObject(mCropRectObject);
            } else {
                mCropRectObject = new CropRectObject(mSavedCropRectObject);
            }
        }
    }

    public void setCropType(int type) {
        L.d("performance check","setCropType ");
        if(mCropRectObject != null) {
            mCropRectObject.setType(type);
        }
    }

    // Renders the fitted bitmap and the crop overlay while running
    class DrawThread extends Thread {

        /**
         * volatile so the false written from the UI thread is seen by the loop and ends it.
         */
        private volatile boolean running = false;
        private SurfaceHolder holder;
        public Paint paint;

        Matrix drawMatrix = new Matrix();
        float[] matrixValues = new float[9];

        Matrix combinedMatrix = new Matrix(),
                lastMatrix = new Matrix();

        Bitmap lastMainBitmap = null;


        public DrawThread(SurfaceHolder holder, Resources resources) {
            L.d("performance check","DrawThread ");
            this.holder = holder;
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStrokeWidth(1);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0xffffffff);
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);

            System.currentTimeMillis();

        }

        public void setRunning(boolean running) {
            this.running = running;
        }



        @Override
        public void run() {
            // There is no delay between frames; the loop redraws as fast as lockCanvas returns.
            while (running) {
                L.d("performance check","one draw ");
                Canvas canvas = null;
                try {
                    canvas = this.holder.lockCanvas(null);
                    if (canvas != null) {
                        canvas.drawColor(0xffffffff);

                        mFitMatrix.getValues(matrixValues);
                        // Indices 2 and 5 of the matrix values are the x and y translation.
                        float translateX = matrixValues[2];
                        float translateY = matrixValues[5];

                        combinedMatrix.reset();
                        combinedMatrix.preConcat(mFitMatrix);

                        // Rebuilding the scaled bitmap is costly, so it happens only when the fit
                        // matrix or the main bitmap changed or no cached copy exists.
                        if (mMainBitmap != null && !mMainBitmap.isRecycled() && (!combinedMatrix.equals(lastMatrix) || currentBitmap == null || mMainBitmap != lastMainBitmap)) {
                            updateCurrentBitmap();
                        }
                        if(mMainBitmap != null && !mMainBitmap.isRecycled()) {
                            drawMatrix.reset();
                            if (mCropRectObject.reverse) {
                                // Mirroring is done about the cached bitmap's centre, before
                                // translation, so the picture flips in place.
                                drawMatrix.preScale(-1, 1, currentBitmap.getWidth() / 2, currentBitmap.getHeight() / 2);
                            }
                            // The cached bitmap is already scaled, and createBitmap drops the
                            // matrix translation, so only the offset is added here; with scale 0.5
                            // and offset (0, 250) the 1000x500 copy lands at y 250.
                            drawMatrix.postTranslate(translateX, translateY);

                            canvas.drawBitmap(currentBitmap, drawMatrix, paint);
                        }


                        if(mCropRectObject != null)
                            mCropRectObject.draw(canvas);
                    }
                } finally {
                    if (canvas != null) {
                        // Posting in finally releases the surface lock even if drawing throws.
                        holder.unlockCanvasAndPost(canvas);
                    }
                }

            }
        }

        private void updateCurrentBitmap() {
            L.d("performance check","updateCurrentBitmap ");
            // lastMatrix and lastMainBitmap are the values the check in run compares against on
            // later frames.
            lastMatrix.set(combinedMatrix);
            lastMainBitmap = mMainBitmap;

            currentBitmap = Bitmap.createBitmap(mMainBitmap, 0, 0, mMainBitmap.getWidth(), mMainBitmap.getHeight(), combinedMatrix, true);

            // Resetting is harmless because run rebuilds combinedMatrix from mFitMatrix at the
            // start of each frame.
            combinedMatrix.reset();
        }
    }
}
