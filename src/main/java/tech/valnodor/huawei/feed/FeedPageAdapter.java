/*
 * Shows one feed section per RecyclerView item: a title, one large image and four small images,
 * all taken from that section's cursor, plus a lock badge when the section is paid and not
 * unlocked. The names, ids and cursor lists are parallel and indexed by position. Binding stores
 * each tile's URI and row id in the holder, so a tap never goes back to the cursor. A tap on a
 * tile either opens the purchase screen or fetches the full image through Fresco and gives a copy
 * to the host. A tap on the header asks the host, through FeedInterface, to open the section.
 */
package tech.valnodor.huawei.feed;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.DraweeView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.ArrayList;
import java.util.List;

import tech.valnodor.huawei.R;
import tech.valnodor.huawei.application.BaseActivity;
import tech.valnodor.huawei.purchase.BuyProVersionActivity;
import tech.valnodor.huawei.purchase.Products;
import tech.valnodor.huawei.selectgallery.helpers.AlbumsHelper;
import tech.valnodor.huawei.view.ImageLoadProgressBar;
import tech.valnodor.huawei.view.openProjectsListener;

public class FeedPageAdapter extends RecyclerView.Adapter<FeedPageAdapter.ViewHolder> {
    /**
     * One cursor per section, in the same order as sectionsNames. Each cursor needs "url" and
     * "_id" columns and at least five rows: one for the large image and four for the small ones.
     */
    List<Cursor> filesCursorsList;
    ArrayList<String> sectionsNames;
    ArrayList<Integer> sectionsIds;
    /**
     * Sections whose ids are in this list never show the lock.
     */
    ArrayList<Integer> freeSectionsIds;
    /**
     * Stored in every holder and passed to addFeedPage when a section header is tapped.
     */
    int parentId;


    public FeedPageAdapter(List<Cursor> filesCursorsList, ArrayList<String> sectionsNames, ArrayList<Integer> sectionsIds, ArrayList<Integer> freeSectionsIds, int parentId) {
        this.filesCursorsList = filesCursorsList;
        this.sectionsNames = sectionsNames;
        this.sectionsIds = sectionsIds;
        this.freeSectionsIds = freeSectionsIds;
        this.parentId = parentId;
    }

    @Override
    public FeedPageAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewGroup v = (ViewGroup) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.feed_section_fragment, parent, false);

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(FeedPageAdapter.ViewHolder holder, int position) {
        String sectionName = sectionsNames.get(position);
        holder.titleView.setText(sectionName);
        holder.sectionId = sectionsIds.get(position);
        holder.parentId = parentId;

        // The screen width sets the decode sizes. On a 1080 px wide screen, the large image is
        // resized to 540×540 and each small image to 270×270.
        DisplayMetrics displayMetrics = AlbumsHelper.getContextFromView(holder.titleView).getResources().getDisplayMetrics();
        Cursor cursor = filesCursorsList.get(position);
        // Every bind rewinds to the first row, so rebinding a recycled holder reads the same five
        // rows again.
        cursor.moveToFirst();
        String urlString = cursor.getString(cursor.getColumnIndex("url"));
        int id = cursor.getInt(cursor.getColumnIndex("_id"));
        Uri url = Uri.parse(urlString);
        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(url)
                .setResizeOptions(new ResizeOptions(displayMetrics.widthPixels / 2, displayMetrics.widthPixels / 2))
                .build();
        holder.mBigImageView.setController(Fresco.newDraweeControllerBuilder()
                .setTapToRetryEnabled(true)
                .setUri(url)
                .setImageRequest(imageRequest)
                .setOldController(holder.mBigImageView.getController())
                .build());
        // The tapped image's URI and id are read from these holder fields in onClick.
        holder.bigUrl = url;
        holder.bigId = id;
        // The lock shows only when all three checks hold: the Samsung flag is off, the section id
        // is not in the free list, and nothing is unlocked. For example, section 7 not in the free
        // list, with no purchase and the flag off, gets a visible lock.
        if (!BaseActivity.isSamsungVersion
                && !freeSectionsIds.contains(sectionsIds.get(position))
                && !Products.PRODUCTS.isUnlocked()) {
            holder.mLock.setVisibility(View.VISIBLE);
        } else {
            // The lock is hidden explicitly because a recycled holder may still show it from a
            // locked section.
            holder.mLock.setVisibility(View.GONE);
        }

        // The rows after the first one fill the four small tiles
        final DraweeView[] small = new DraweeView[]{
                holder.mSmallTopLeft, holder.mSmallTopRight,
                holder.mSmallBottomLeft, holder.mSmallBottomRight
        };
        // Each tile moves the cursor one row forward. So rows 1 to 4 (counting from 0) fill the
        // top-left, top-right, bottom-left and bottom-right tiles, in the order of the array.
        for (DraweeView current : small) {
            cursor.moveToNext();
            urlString = cursor.getString(cursor.getColumnIndex("url"));
            url = Uri.parse(urlString);
            imageRequest = ImageRequestBuilder.newBuilderWithSource(url)
                    .setResizeOptions(new ResizeOptions(displayMetrics.widthPixels / 4, displayMetrics.widthPixels / 4))
                    .build();
            current.setController(Fresco.newDraweeControllerBuilder()
                    .setTapToRetryEnabled(true)
                    .setUri(url)
                    .setImageRequest(imageRequest)
                    .setOldController(current.getController())
                    .build());
            int idForSmall = cursor.getInt(cursor.getColumnIndex("_id"));
            // The tile is matched by identity to pick which holder fields get its URI and row id.
            if (current == holder.mSmallTopLeft) {
                holder.smallUrlTopLeft = url;
                holder.topLeftId = idForSmall;
            } else if (current == holder.mSmallTopRight) {
                holder.smallUrlTopRight = url;
                holder.topRightId = idForSmall;
            } else if (current == holder.mSmallBottomLeft) {
                holder.smallUrlBottomLeft = url;
                holder.bottomLeftId = idForSmall;
            } else if (current == holder.mSmallBottomRight) {
                holder.smallUrlBottomRight = url;
                holder.bottomRightId = idForSmall;
            } else {
                holder.bigUrl = url;
                holder.bigId = idForSmall;
            }
        }
    }

    @Override
    public int getItemCount() {
        // The item count comes from the names list, so the id and cursor lists must be at least
        // this long.
        return sectionsNames.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        @BindView(R.id.title)
        TextView titleView;
        @BindView(R.id.big_image)
        SimpleDraweeView mBigImageView;
        @BindView(R.id.small_image_left_top)
        SimpleDraweeView mSmallTopLeft;
        @BindView(R.id.small_image_right_top)
        SimpleDraweeView mSmallTopRight;
        @BindView(R.id.small_image_left_bottom)
        SimpleDraweeView mSmallBottomLeft;
        @BindView(R.id.small_image_right_bottom)
        SimpleDraweeView mSmallBottomRight;
        @BindView(R.id.purchase_lock)
        View mLock;

        /**
         * Set on every bind and read when the section header is tapped.
         */
        int sectionId;
        int parentId;

        /**
         * These URIs and ids are filled per tile in onBindViewHolder and read in onClick. Before
         * the first bind they are null and 0.
         */
        Uri bigUrl;
        Uri smallUrlTopLeft;
        Uri smallUrlTopRight;
        Uri smallUrlBottomLeft;
        Uri smallUrlBottomRight;

        public int bigId;
        public int topLeftId;
        public int topRightId;
        public int bottomLeftId;
        public int bottomRightId;

        public ViewHolder(ViewGroup view) {
            super(view);
            // The bound fields are null until this call, so it must come before any code below
            // that uses them.
            ButterKnife.bind(this, view);
            Context context = AlbumsHelper.getContextFromView(view);
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            // The large image is half the screen width tall and each small one a quarter (540 and
            // 270 px on a 1080 px screen), which matches the decode sizes used in bind.
            mBigImageView.getLayoutParams().height =  displayMetrics.widthPixels / 2;
            // The progress bar is sized to one twentieth of the width, 54 px on a 1080 px screen.
            ImageLoadProgressBar progressBar = new ImageLoadProgressBar(context.getResources().getColor(R.color.valnodor_blue),
                    displayMetrics.widthPixels / 20);

            // Images are scaled to fit inside the view. A failed load shows the broken-image icon,
            // and the refresh icon appears because bind enables tap to retry.
            GenericDraweeHierarchy draweeHierarchy = new GenericDraweeHierarchyBuilder(context.getResources())
                    .setProgressBarImage(progressBar)
                    .setActualImageScaleType(ScalingUtils.ScaleType.CENTER_INSIDE)
                    .setFailureImage(R.drawable.ic_action_broken_image, ScalingUtils.ScaleType.CENTER_INSIDE)
                    .setRetryImage(R.drawable.ic_action_refresh, ScalingUtils.ScaleType.CENTER_INSIDE)
                    .build();
            mBigImageView.setHierarchy(draweeHierarchy);

            final SimpleDraweeView[] small = new SimpleDraweeView[]{
                    mSmallTopLeft, mSmallTopRight,
                    mSmallBottomLeft, mSmallBottomRight
            };
            // Each small view is given its own hierarchy, because a Fresco hierarchy may be
            // attached to only one view.
            for (SimpleDraweeView current : small) {
                current.getLayoutParams().height = displayMetrics.widthPixels / 4;
                draweeHierarchy = new GenericDraweeHierarchyBuilder(context.getResources())
                        .setProgressBarImage(progressBar)
                        .setActualImageScaleType(ScalingUtils.ScaleType.CENTER_INSIDE)
                        .setFailureImage(R.drawable.ic_action_broken_image, ScalingUtils.ScaleType.CENTER_INSIDE)
                        .setRetryImage(R.drawable.ic_action_refresh, ScalingUtils.ScaleType.CENTER_INSIDE)
                        .build();
                current.setHierarchy(draweeHierarchy);
            }

            // The five image views share this holder's onClick; the header's click is wired by the
            // binding class instead.
            mBigImageView.setOnClickListener(this);
            mSmallTopLeft.setOnClickListener(this);
            mSmallTopRight.setOnClickListener(this);
            mSmallBottomLeft.setOnClickListener(this);
            mSmallBottomRight.setOnClickListener(this);

        }

        @OnClick(R.id.section_header)
        void onOpenSectionClick(View view) {
            Context context = AlbumsHelper.getContextFromView(view);
            if (context instanceof FeedInterface) {
                ((FeedInterface) context).addFeedPage(sectionId, parentId);
            }
        }

        @Override
        public void onClick(View view) {
            // The tapped view picks which stored URI and id to use, falling back to the large
            // image's.
            Uri uri;
            int id;
            if (view == mBigImageView) {
                uri = bigUrl;
                id = bigId;
            } else if (view == mSmallTopLeft) {
                uri = smallUrlTopLeft;
                id = topLeftId;
            } else if (view == mSmallTopRight) {
                uri = smallUrlTopRight;
                id = topRightId;
            } else if (view == mSmallBottomLeft) {
                uri = smallUrlBottomLeft;
                id = bottomLeftId;
            } else if (view == mSmallBottomRight) {
                uri = smallUrlBottomRight;
                id = bottomRightId;
            } else {
                uri = bigUrl;
                id = bigId;
            }

            final Context context = AlbumsHelper.getContextFromView(view);
            // The purchase checks are run again at tap time. So a purchase made after binding lets
            // the tap through even while the lock badge is still showing.
            if (mLock.getVisibility() != View.GONE && !Products.PRODUCTS.isUnlocked() && !BaseActivity.isSamsungVersion) {
                // Opens the purchase screen with the tapped image's URI and id and marks the
                // library as the origin.
                BuyProVersionActivity.startActivity((Activity) AlbumsHelper.getContextFromView(view), uri, id, BuyProVersionActivity.FROM_LIBRARY);
            } else {
                final int imageId = id;
                // This request has no resize options, so the full-size image is decoded, unlike
                // the thumbnails shown in the list.
                ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                        .setProgressiveRenderingEnabled(true)
                        .build();
                DataSource<CloseableReference<CloseableImage>>
                        dataSource = Fresco.getImagePipeline().fetchDecodedImage(request, context);

                // With CallerThreadExecutor, the callbacks run on whatever thread delivers the
                // result, which is why the error toast is posted to the main looper.
                dataSource.subscribe(new BaseBitmapDataSubscriber() {
                    @Override
                    public void onNewResultImpl(@Nullable Bitmap bitmap) {
                        if (bitmap != null) {
                            // A loaded bitmap is used only when the host implements
                            // openProjectsListener; otherwise nothing happens.
                            if (context instanceof openProjectsListener) {
                                // The subscriber's bitmap is valid only during this callback, so a
                                // mutable ARGB_8888 copy is made before it is handed to the host.
                                Bitmap finalBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);

                                ((openProjectsListener)context).createNewProjectFromAssetWithCheck(finalBitmap, imageId);
                            }
                        } else {
                            // A null result shows an error, posted to the main thread. A failed
                            // fetch goes to onFailureImpl, which shows nothing.
                            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show());
                        }
                    }

                    @Override
                    public void onFailureImpl(DataSource dataSource) {
                    }
                }, CallerThreadExecutor.getInstance());
            }
        }
    }
}
