/*
 * Photo grid over a list of absolute paths. ViewHolder sizes each square cell to a third of the
 * screen width and builds its Fresco hierarchy once; show() then requests a thumbnail decoded at
 * that cell size. A tap finds the host activity through AlbumsHelper.getContextFromView and, only
 * if it implements SelectGalleryInterface, calls setPhotoPath and then choosePhoto with the same
 * path.
 */
package tech.valnodor.huawei.selectgallery.photo;

import android.content.Context;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;
import java.util.ArrayList;

import tech.valnodor.huawei.R;
import tech.valnodor.huawei.selectgallery.helpers.AlbumsHelper;
import tech.valnodor.huawei.selectgallery.helpers.SelectGalleryInterface;
import tech.valnodor.huawei.view.ImageLoadProgressBar;

/**
 * Grid of one album's photos (absolute paths). A tap hands the photo's path to the host activity,
 * which opens it in the editor.
 */
public class SelectPhotoAdapter extends RecyclerView.Adapter<SelectPhotoAdapter.ViewHolder> {

    private final ArrayList<String> photos;

    public SelectPhotoAdapter(ArrayList<String> photos) {
        this.photos = photos;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.feed_fragment_page_item, parent, false));
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // The view's context may be a theme or tint wrapper; unwrapping finds the
                // activity. A host without the interface makes the tap do nothing.
                Context context = AlbumsHelper.getContextFromView(v);
                if (position != RecyclerView.NO_POSITION && context instanceof SelectGalleryInterface) {
                    String path = photos.get(position);
                    ((SelectGalleryInterface) context).setPhotoPath(path);
                    ((SelectGalleryInterface) context).choosePhoto(path);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.show(Uri.fromFile(new File(photos.get(position))));
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }

    /**
     * A square cell of a third of the screen width with a thumbnail decoded at that size. The
     * album grid uses it too.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final SimpleDraweeView image;
        private final int size;

        public ViewHolder(View v) {
            super(v);
            image = v.findViewById(R.id.image);
            Context context = AlbumsHelper.getContextFromView(v);
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // A 1080-pixel-wide screen gives 360-pixel cells and 54 (1080 / 20) as the progress
            // bar's second argument.
            size = metrics.widthPixels / 3;
            // Overrides the size from the layout; the params exist because the cell is inflated
            // with its parent.
            ViewGroup.LayoutParams layoutParams = image.getLayoutParams();
            layoutParams.width = size;
            layoutParams.height = size;
            image.setLayoutParams(layoutParams);
            // CENTER_CROP fills the square and cuts off the overflow; the broken-image icon is
            // centered unscaled inside the cell.
            image.setHierarchy(new GenericDraweeHierarchyBuilder(context.getResources())
                    .setProgressBarImage(new ImageLoadProgressBar(
                            context.getResources().getColor(R.color.valnodor_blue), metrics.widthPixels / 20))
                    .setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP)
                    .setFailureImage(R.drawable.ic_action_broken_image, ScalingUtils.ScaleType.CENTER_INSIDE)
                    .build());
        }

        public void show(Uri uri) {
            // ResizeOptions lets Fresco decode a large photo near cell size instead of at full
            // resolution; passing the old controller lets a recycled cell reuse it.
            image.setController(Fresco.newDraweeControllerBuilder()
                    .setImageRequest(ImageRequestBuilder.newBuilderWithSource(uri)
                            .setResizeOptions(new ResizeOptions(size, size)).build())
                    .setOldController(image.getController())
                    .build());
        }
    }
}
