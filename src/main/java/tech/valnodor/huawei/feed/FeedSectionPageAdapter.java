/*
 * Shows a section's files as square image tiles read from a database Cursor and handles taps on
 * them. For each position the adapter reads the url and _id of that row and points the tile's
 * Fresco controller at the url, decoded at the holder's precomputed size. Each ViewHolder sizes
 * its tile to a third of the screen width and sets a progress, failure and retry look. A tap
 * either opens the purchase screen for a locked section or fetches the full image. In the second
 * case a bitmap copy goes to the hosting context if that context implements openProjectsListener.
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
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import tech.valnodor.huawei.R;
import tech.valnodor.huawei.application.BaseActivity;
import tech.valnodor.huawei.purchase.BuyProVersionActivity;
import tech.valnodor.huawei.purchase.Products;
import tech.valnodor.huawei.selectgallery.helpers.AlbumsHelper;
import tech.valnodor.huawei.view.ImageLoadProgressBar;
import tech.valnodor.huawei.view.openProjectsListener;

public class FeedSectionPageAdapter extends RecyclerView.Adapter<FeedSectionPageAdapter.ViewHolder> {

    /**
     * The cursor belongs to the caller. Its count gives the item count, and its current row is
     * moved on every bind.
     */
    private Cursor mDataset;
    /**
     * One flag for the whole section, copied into each holder on bind so the click handler can
     * read it.
     */
    private final boolean locked;

    public FeedSectionPageAdapter(Cursor dataset, boolean locked){
        mDataset = dataset;
        this.locked = locked;
    }

    @Override
    public int getItemCount() {
        return mDataset.getCount();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Cursor getters read the current row, so the cursor must be moved before the url and _id
        // columns are looked up by name.
        mDataset.moveToPosition(position);
        String imageUrl = mDataset.getString(mDataset.getColumnIndex("url"));
        Uri imageUri = Uri.parse(mDataset.getString(mDataset.getColumnIndex("url")));
        holder.url = imageUrl;
        holder.locked = this.locked;
        // The request is resized to the holder's tile size, so a 1080-pixel-wide screen decodes
        // each image at 360 by 360.
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(imageUri).setResizeOptions(new ResizeOptions(holder.width, holder.height)).build();
        holder.mImageView.setController(Fresco.newDraweeControllerBuilder().setTapToRetryEnabled(true)
                .setUri(imageUrl).setImageRequest(request)
                .setOldController(holder.mImageView.getController())
                .build());
        // The click handler later uses id to tell which file was tapped.
        holder.id = mDataset.getInt(mDataset.getColumnIndex("_id"));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // create a new view
        ViewGroup v = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_fragment_page_item, parent, false);

        // Tile sizing and the drawee look happen once per created holder, not on every bind.
        ViewHolder holder = new ViewHolder(v);
        return holder;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        @BindView(R.id.image)
        SimpleDraweeView mImageView;

        /**
         * url and id are filled on bind and read on click; width and height are fixed in the
         * constructor.
         */
        String url;
        int id;
        public boolean locked;
        int width;
        int height;

        public ViewHolder(ViewGroup v) {
            super(v);
            ButterKnife.bind(this, v);
            mImageView.setOnClickListener(this);
            Context context = AlbumsHelper.getContextFromView(v);
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            ViewGroup.LayoutParams layoutParams = mImageView.getLayoutParams();
            // The tile is square and a third of the screen width; for example, widthPixels 1080
            // gives 360 by 360.
            layoutParams.height = metrics.widthPixels/3;
            layoutParams.width = layoutParams.height;
            height = layoutParams.height;
            width = layoutParams.width;
            mImageView.setLayoutParams(layoutParams);
            // The second argument is a twentieth of the screen width, for example 54 on a
            // 1080-pixel screen.
            ImageLoadProgressBar progressBarDrawable = new ImageLoadProgressBar(context.getResources().getColor(R.color.valnodor_blue), metrics.widthPixels/20);
            GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(context.getResources())
                    .setProgressBarImage(progressBarDrawable)
                    .setActualImageScaleType(ScalingUtils.ScaleType.CENTER_INSIDE)
                    .setFailureImage(R.drawable.ic_action_broken_image, ScalingUtils.ScaleType.CENTER_INSIDE)
                    .setRetryImage(R.drawable.ic_action_refresh, ScalingUtils.ScaleType.CENTER_INSIDE)
                    .build();
            mImageView.setHierarchy(hierarchy);
        }

        @Override
        public void onClick(View v) {
            final Context context = AlbumsHelper.getContextFromView(v);
            // The purchase screen opens only when isSamsungVersion is false, this holder is locked
            // and the product is not unlocked. Otherwise the image is fetched. Both branches
            // decode url before parsing it.
            if (!BaseActivity.isSamsungVersion && locked && !Products.PRODUCTS.isUnlocked())
                BuyProVersionActivity.startActivity((Activity) AlbumsHelper.getContextFromView(v), Uri.parse(Uri.decode(url)), id, BuyProVersionActivity.FROM_LIBRARY);
            else {
                ImageRequest imageRequest =
                        ImageRequestBuilder.newBuilderWithSource(Uri.parse(Uri.decode(url)))
                                .setProgressiveRenderingEnabled(true)
                                .build();
                DataSource<CloseableReference<CloseableImage>>
                        dataSource = Fresco.getImagePipeline().fetchDecodedImage(imageRequest, context);
                // CallerThreadExecutor runs the callbacks on whichever thread delivers the result,
                // which is why the toast is posted to the main looper.
                dataSource.subscribe(new BaseBitmapDataSubscriber() {
                    @Override
                    public void onNewResultImpl(@Nullable Bitmap bitmap) {
                        // You can use the bitmap in only limited ways
                        // No need to do any cleanup.
                        if (bitmap != null) {
                            if (context instanceof openProjectsListener) {
                                // The pipeline lends its bitmap only for the length of this
                                // callback, so a mutable ARGB_8888 copy is handed on instead. If
                                // the context is not an openProjectsListener, nothing happens.
                                final Bitmap myCopy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                                ((openProjectsListener) context).createNewProjectFromAssetWithCheck(myCopy, id);
                            }
                        } else {
                            // A null bitmap shows a short error toast, posted to the main
                            // thread; a failed fetch goes to onFailureImpl and shows nothing.
                            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show());
                        }
                    }

                    @Override
                    public void onFailureImpl(DataSource dataSource) {
                        // No cleanup required here.
                    }
                }, CallerThreadExecutor.getInstance());
            }
        }
    }
}
