/*
 * Shows a cursor of saved media rows as a grid of square tiles, choosing a photo or video tile
 * from each row's type column. It loads the file, or a generated video preview, through Fresco at
 * the tile's size. The cursor's position is shared by every method, so each one moves it to the
 * row it needs before reading. Taps and long presses add and remove files in the shared
 * ProfileMyProjectsAdapter.selectedProjects collection and report selection changes to a hosting
 * SelectingProjectsListener. With nothing selected, a tap syncs or opens the file. Sync state is
 * read only while Products.PRODUCTS reports unlocked.
 */
package tech.valnodor.huawei.profile.photogallery;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import tech.valnodor.huawei.MainActivity;
import tech.valnodor.huawei.R;
import tech.valnodor.huawei.account.SyncHelper;
import tech.valnodor.huawei.application.EnvironmentStatics;
import tech.valnodor.huawei.pictureedit.BrushResultActivity;
import tech.valnodor.huawei.profile.ProfileMyProjectsAdapter;
import tech.valnodor.huawei.purchase.Products;
import tech.valnodor.huawei.selectgallery.helpers.AlbumsHelper;
import tech.valnodor.huawei.view.ImageLoadProgressBar;
import tech.valnodor.huawei.view.SelectingProjectsListener;

public class ProfileGalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int TYPE_PHOTO = 0;
    public static final int TYPE_VIDEO = 1;
    /**
     * Never closed here; rows need type and filename columns, duration for videos, and _id and
     * is_sync when the product is unlocked.
     */
    private Cursor mDataset;

    public ProfileGalleryAdapter(Cursor dataset) {
        this.mDataset = dataset;
    }

    @Override
    public int getItemCount() {
        return mDataset.getCount();
    }

    @Override
    public int getItemViewType(int position) {
        mDataset.moveToPosition(position);

        // Any type containing "Video" is a video row; everything else, "BRPicture" included, uses
        // the photo layout.
        String type = mDataset.getString(mDataset.getColumnIndex("type"));
        if (type.contains("Video")) {
            return TYPE_VIDEO;
        }
        return TYPE_PHOTO;
    }

    public void notifyItemChanged(File file) {
        String filename = file.getName();
        // Scans from the first row and notifies the first row whose filename matches; with no
        // match nothing is notified and the cursor is left after the last row. Only names are
        // compared, so same-named files in different folders count as one.
        mDataset.moveToFirst();

        while (!mDataset.isAfterLast()) {
            if (mDataset.getString(mDataset.getColumnIndex("filename")).equals(filename)) {
                notifyItemChanged(mDataset.getPosition());
                return;
            }
            mDataset.moveToNext();
        }
    }

    /**
     * Same scan as notifyItemChanged(File), reporting the first matching position as removed.
     */
    public void notifyItemRemoved(File file) {
        String filename = file.getName();
        mDataset.moveToFirst();

        while (!mDataset.isAfterLast()) {
            if (mDataset.getString(mDataset.getColumnIndex("filename")).equals(filename)) {
                notifyItemRemoved(mDataset.getPosition());
                return;
            }
            mDataset.moveToNext();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        mDataset.moveToPosition(position);
        // Every holder is a ViewHolderPhoto or its video subclass, so this cast works for both row
        // types.
        ViewHolderPhoto viewHolder = (ViewHolderPhoto) holder;

        // The folder comes from the "projectfolder" preference, with
        // EnvironmentStatics.DEFAULT_PHOTOFOLDER as the fallback.
        String storageDir = PreferenceManager.getDefaultSharedPreferences(viewHolder.mImageView.getContext()).getString("projectfolder", EnvironmentStatics.DEFAULT_PHOTOFOLDER);

        // "BRPicture" rows point at the copy under the thumbs subfolder. Other rows join folder
        // and filename with no separator added, so "/p/" and "a.jpg" give "/p/a.jpg". This File is
        // also the key checked against the selection, so a selected BRPicture row is stored by its
        // thumbs path.
        if (mDataset.getString(mDataset.getColumnIndex("type")).equals("BRPicture")) {
            viewHolder.file = new File(storageDir + "/thumbs/" + mDataset.getString(mDataset.getColumnIndex("filename")));
        } else {
            viewHolder.file = new File(storageDir + mDataset.getString(mDataset.getColumnIndex("filename")));
        }

        Uri uri = Uri.fromFile(viewHolder.file);

        switch (holder.getItemViewType()) {
            case TYPE_PHOTO: {
                // Resize options equal to the tile side make Fresco decode at about tile size
                // rather than full resolution, for example 360 by 360 on a 1080-pixel-wide screen.
                ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri).setResizeOptions(
                        new ResizeOptions((viewHolder.width), (viewHolder.height))).build();

                viewHolder.mImageView.setImageURI(uri);
                viewHolder.mImageView.setController(Fresco.newDraweeControllerBuilder()
                        .setTapToRetryEnabled(true)
                        .setUri(uri)
                        .setImageRequest(request).build());

            }

            break;
            case TYPE_VIDEO: {
                ViewHolderVideo videoHolder = (ViewHolderVideo) holder;
                AlbumsHelper.getContextFromView(videoHolder.time);

                int duration = mDataset.getInt(mDataset.getColumnIndex("duration"));
                // Splits the stored duration into minutes and seconds, each padded to two digits:
                // 125 gives "02:05".
                videoHolder.time.setText(String.format("%02d:%02d", duration / 60, duration % 60));

                // The preview lives in a thumbs folder beside the video and takes the video's name
                // with a .png extension: "/p/clip.mp4" gives "/p/thumbs/clip.png".
                String thumbs = viewHolder.file.getPath().substring(0, viewHolder.file.getPath().lastIndexOf("/")) + "/thumbs/" + viewHolder.file.getName().substring(0, viewHolder.file.getName().lastIndexOf('.')) + ".png";
                File bitmap = new File(thumbs);
                Log.d("preview check", "check exsts in" + thumbs);
                // A preview that exists but is empty is rebuilt too. The output file is opened
                // before the frame is taken, so a failed attempt leaves an empty file that the
                // next bind tries again.
                if (bitmap.exists() && bitmap.length() != 0) {
                } else {
                    Log.d("preview check", "not exists");
                    File thumbsFolder;
                    // Only the thumbs folder under storageDir is created, and only one level deep,
                    // since mkdir makes no parents.
                    if (!(thumbsFolder = new File(storageDir + "/thumbs/")).exists()) {
                        thumbsFolder.mkdir();
                    }
                    FileOutputStream out = null;
                    Bitmap thumb = null;
                    try {
                        out = new FileOutputStream(thumbs);
                        // ThumbnailUtils can return null; compress then throws, the exception is
                        // caught and printed, and loading goes on with the empty preview file.
                        thumb = ThumbnailUtils.createVideoThumbnail(uri.getPath(), MediaStore.Video.Thumbnails.MINI_KIND);
                        thumb.compress(Bitmap.CompressFormat.PNG, 100, out);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (out != null) {
                                out.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // The bitmap is recycled once written, since Fresco reads the PNG back
                        // from disk rather than using this object.
                        if (thumb != null) {
                            thumb.recycle();
                        }
                    }
                }
                Uri uriMovie = Uri.fromFile(bitmap);
                ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uriMovie).setResizeOptions(
                        new ResizeOptions((viewHolder.width), (viewHolder.height))).build();
                viewHolder.mImageView.setImageURI(uriMovie);
                viewHolder.mImageView.setController(Fresco.newDraweeControllerBuilder()
                        .setTapToRetryEnabled(true).setUri(uriMovie)
                        .setImageRequest(request).build());
            }
        }
        // The selection mark is set on every bind, so a recycled tile never keeps another file's
        // state.
        boolean isSelected = ProfileMyProjectsAdapter.selectedProjects.contains(viewHolder.file);
        if (isSelected) {
            viewHolder.selectIcon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.selectIcon.setVisibility(View.INVISIBLE);
        }

        if (Products.PRODUCTS.isUnlocked()) {
            viewHolder.syncIcon.setVisibility(View.VISIBLE);
            // id and sync status are stored for onClick, which uses them to decide whether to sync
            // before opening.
            viewHolder.id = mDataset.getInt(mDataset.getColumnIndex("_id"));
            viewHolder.syncStatus = mDataset.getInt(mDataset.getColumnIndex("is_sync"));

            // Not-downloaded and OK both show the success icon. The process icon shows only while
            // SyncHelper.isSyncing is set, and any other status hides the icon.
            if (viewHolder.syncStatus == SyncHelper.SYNC_STATUS_NOT_DOWNLOADED || viewHolder.syncStatus == SyncHelper.SYNC_STATUS_OK) {
                viewHolder.syncIcon.setImageResource(R.drawable.account_sync_success);
            } else if (viewHolder.syncStatus == SyncHelper.SYNC_STATUS_ERROR) {
                //fail image
                viewHolder.syncIcon.setImageResource(R.drawable.account_sync_fail);
            } else if (SyncHelper.isSyncing && viewHolder.syncStatus == SyncHelper.SYNC_STATUS_PROCESS) {
                //process or queue
                viewHolder.syncIcon.setImageResource(R.drawable.account_sync_process);
            } else {
                //no status
                viewHolder.syncIcon.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_PHOTO: {
                ViewGroup group = (ViewGroup) LayoutInflater.from(parent.getContext())
                        .inflate(tech.valnodor.huawei.R.layout.photogallery_fragment_page_item, parent, false);

                return new ViewHolderPhoto(group);
            }
            // Any unknown view type falls through to the video layout.
            default:
            case TYPE_VIDEO: {
                ViewGroup group = (ViewGroup) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.photogallery_fragment_page_item_video, parent, false);
                return new ViewHolderVideo(group);
            }
        }
    }

    /**
     * Holds one square tile; width and height are the tile side used for decoding, file is the
     * path built in onBindViewHolder, and id and syncStatus are copied from the row when the
     * product is unlocked.
     */
    public static class ViewHolderPhoto extends RecyclerView.ViewHolder implements View.OnLongClickListener, View.OnClickListener {
        @BindView(R.id.image) public SimpleDraweeView mImageView;
        @BindView(R.id.delete_button) public View selectIcon;
        @BindView(R.id.sync) public ImageView syncIcon;
        int width;
        int height;
        public File file;
        int id;
        int syncStatus;

        public ViewHolderPhoto(ViewGroup view) {
            super(view);
            ButterKnife.bind(this, view);

            // The selection mark starts hidden and the sync icon starts gone until
            // onBindViewHolder sets them.
            selectIcon.setVisibility(View.INVISIBLE);
            if (mImageView != null) {
                mImageView.setOnLongClickListener(this);
                mImageView.setOnClickListener(this);

                Context context = AlbumsHelper.getContextFromView(view);
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();


                GenericDraweeHierarchy hierarchy;
                ViewGroup.LayoutParams params;

                params = mImageView.getLayoutParams();
                // The tile side is a third of the screen width, so 1080 / 3 gives 360-pixel
                // squares, three across.
                params.height = metrics.widthPixels / 3;
                params.width = params.height;
                width = params.width;
                height = params.height;
                mImageView.setLayoutParams(params);

                // The progress bar uses the app blue, and its second argument is a twentieth of
                // the screen width, 54 on a 1080-pixel screen.
                ImageLoadProgressBar progressBarImage = new ImageLoadProgressBar(
                        context.getResources().getColor(R.color.valnodor_blue),
                        metrics.widthPixels / 20
                );

                // Images are centre-cropped to fill the square, while the failure and retry icons
                // are centred inside it; tap-to-retry on the controller lets a failed load be
                // retried.
                hierarchy = new GenericDraweeHierarchyBuilder(context.getResources())
                        .setProgressBarImage(progressBarImage)
                        .setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP)
                        .setFailureImage(R.drawable.ic_action_broken_image, ScalingUtils.ScaleType.CENTER_INSIDE)
                        .setRetryImage(R.drawable.ic_action_refresh, ScalingUtils.ScaleType.CENTER_INSIDE)
                        .build();

                mImageView.setHierarchy(hierarchy);
            }
            syncIcon.setVisibility(View.GONE);
        }

        @Override
        public void onClick(View v) {
            Context context = AlbumsHelper.getContextFromView(v);
            // While anything is selected, a tap toggles this file, and removing the last one ends
            // selection mode with itemsDeleted false. Either way the host is asked to refresh its
            // title.
            if (!ProfileMyProjectsAdapter.selectedProjects.isEmpty()) {
                if (ProfileMyProjectsAdapter.selectedProjects.contains(file)) {
                    ProfileMyProjectsAdapter.selectedProjects.remove(file);
                    selectIcon.setVisibility(View.INVISIBLE);
                    if (ProfileMyProjectsAdapter.selectedProjects.size() == 0 && context instanceof SelectingProjectsListener) {
                        ((SelectingProjectsListener) context).changeSelectingMode(false, false);
                    }
                } else {
                    ProfileMyProjectsAdapter.selectedProjects.add(file);
                    selectIcon.setVisibility(View.VISIBLE);
                }
                if (context instanceof SelectingProjectsListener) {
                    ((SelectingProjectsListener) context).refreshSelectingTitle();
                }
            } else {
                // syncStatus below 2 covers -1, 0 and 1. The main screen syncs the media first;
                // the stand-alone gallery opens it as it is.
                if (syncStatus < 2 && Products.PRODUCTS.isUnlocked() && context instanceof MainActivity) {
                    ((MainActivity) context).syncOneMedia(id, file.getName());
                } else {
                    // Only the file name, not its folder, is passed as extra_filepath.
                    Intent intent = new Intent(context, BrushResultActivity.class);
                    intent.putExtra("extra_filepath", file.getName());
                    context.startActivity(intent);
                }

            }
        }

        @Override
        public boolean onLongClick(View v) {
            // A long press adds the file and starts selection mode; on a tile that is already
            // selected it changes nothing. Returning true consumes the press, so the tap handler
            // does not also fire.
            if (!ProfileMyProjectsAdapter.selectedProjects.contains(file)) {
                ProfileMyProjectsAdapter.selectedProjects.add(file);
                Context context = AlbumsHelper.getContextFromView(v);

                if (context instanceof SelectingProjectsListener) {
                    SelectingProjectsListener listener = (SelectingProjectsListener) context;
                    listener.changeSelectingMode(true, false);
                    listener.refreshSelectingTitle();
                }

                selectIcon.setVisibility(View.VISIBLE);
            }
            return true;
        }
    }

    /**
     * Video tile that adds the duration label and a thumbnail view sized and wired like the photo
     * image, so taps on either view reach the same handlers.
     */
    public static class ViewHolderVideo extends ViewHolderPhoto implements View.OnLongClickListener, View.OnClickListener {
        @BindView(R.id.text_time) public TextView time;
        @BindView(R.id.image_thumb) public ImageView thumbnail;
        @BindView(R.id.sync) public ImageView syncIcon;

        public ViewHolderVideo(ViewGroup view) {
            super(view);

            ButterKnife.bind(this, view);

            DisplayMetrics metrics = AlbumsHelper.getContextFromView(view).getResources().getDisplayMetrics();

            ViewGroup.LayoutParams params = thumbnail.getLayoutParams();

            int side;
            // Same side as the photo image, a third of the screen width, so width and height stay
            // 360 on a 1080-pixel screen.
            params.height = side = metrics.widthPixels / 3;
            params.width = side;
            width = params.width;
            height = side;
            thumbnail.setLayoutParams(params);

            thumbnail.setOnLongClickListener(this);
            thumbnail.setOnClickListener(this);
            // This hides the syncIcon declared in this class, while onBindViewHolder reaches the
            // parent's field through the ViewHolderPhoto type. Both fields are bound to the same
            // R.id.sync view.
            syncIcon.setVisibility(View.GONE);
        }

    }
}
