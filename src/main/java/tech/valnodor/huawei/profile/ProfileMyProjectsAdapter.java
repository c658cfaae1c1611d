/*
 * Lists saved projects from a Cursor as a grid of square thumbnails and handles selecting and
 * opening them. Each row's filename column, appended to the project folder preference, gives the
 * file that Fresco loads. Other columns give opacity, lock state, school course and sync state.
 * Selection lives in the static selectedProjects list, which every holder and adapter shares: a
 * long click starts it, later clicks toggle files while it is non-empty, and the host is told
 * through SelectingProjectsListener when its context implements that interface. With nothing
 * selected, a click either starts the purchase screen for a locked project or passes the file to
 * the open listener. notifyItemChanged and notifyItemRemoved by File find the row by name in the
 * same cursor.
 */
package tech.valnodor.huawei.profile;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;
import java.util.ArrayList;

import tech.valnodor.huawei.R;
import tech.valnodor.huawei.account.SyncHelper;
import tech.valnodor.huawei.application.BaseActivity;
import tech.valnodor.huawei.purchase.BuyProVersionActivity;
import tech.valnodor.huawei.purchase.Products;
import tech.valnodor.huawei.selectgallery.helpers.AlbumsHelper;
import tech.valnodor.huawei.view.ImageLoadProgressBar;
import tech.valnodor.huawei.view.OnFileClickListener;
import tech.valnodor.huawei.view.SelectingProjectsListener;

public class ProfileMyProjectsAdapter extends RecyclerView.Adapter<ProfileMyProjectsAdapter.ViewHolder> {

    /**
     * Shared cursor: binding and the name lookups both move it, so each reader positions it first;
     * the adapter itself never closes it.
     */
    private Cursor mDataset;
    OnFileClickListener mOnCancelClick = null;
    /**
     * Static, so selections survive rebinding and holder recycling and are shared by all
     * instances; entries compare by File.equals, that is, by path.
     */
    public static ArrayList<File> selectedProjects = new ArrayList<>();

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener, View.OnClickListener{
        @BindView(R.id.image)
        SimpleDraweeView mImageView;

        @BindView(R.id.delete_button)
        View selectIcon;

        @BindView(R.id.lock)
        View lockIcon;

        @BindView(R.id.sync)
        ImageView syncIcon;

        View wholeView;
        OnFileClickListener mOnOpenProject;
        /**
         * Set when the holder is bound: file is the project file and position is the row index at
         * bind time. width and height are the thumbnail side in pixels, set in the constructor.
         */
        public File file;
        public boolean isLocked = false;
        public boolean isSchool = false;
        public int width;
        int position;
        public int height;

        public ViewHolder(ViewGroup v) {
            super(v);
            ButterKnife.bind(this, v);
            wholeView = v;
            selectIcon.setVisibility(View.INVISIBLE);
            mImageView.setOnLongClickListener(this);
            mImageView.setOnClickListener(this);

            Context context = AlbumsHelper.getContextFromView(wholeView);
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            ViewGroup.LayoutParams params = mImageView.getLayoutParams();
            // The side is a third of the screen width, used for both dimensions. Example: a 1080
            // px wide screen gives 360 x 360, and the same size is the decode size requested when
            // binding.
            params.height = displayMetrics.widthPixels / 3;
            width = params.width = params.height;
            height = width;
            mImageView.setLayoutParams(params);

            // The progress bar size is a twentieth of the screen width, 54 px on a 1080 px screen.
            ImageLoadProgressBar imageLoadProgressBar = new ImageLoadProgressBar(context.getResources().getColor(R.color.valnodor_blue), (int)(displayMetrics.widthPixels / 20));

            GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(context.getResources())
                .setProgressBarImage(imageLoadProgressBar)
                .setActualImageScaleType(ScalingUtils.ScaleType.CENTER_INSIDE)
                .setFailureImage(R.drawable.ic_action_broken_image, ScalingUtils.ScaleType.CENTER_INSIDE)
                .setRetryImage(R.drawable.ic_action_refresh, ScalingUtils.ScaleType.CENTER_INSIDE)
                .build();

            mImageView.setHierarchy(hierarchy);

            // Stays hidden until binding finds the product unlocked and a known sync state.
            syncIcon.setVisibility(View.GONE);
        }

        @Override
        public boolean onLongClick(View view) {
            Context context;
            if (!selectedProjects.contains(file)) {
                selectedProjects.add(file);
                context = AlbumsHelper.getContextFromView(view);
                if(context instanceof SelectingProjectsListener){
                    SelectingProjectsListener activity = (SelectingProjectsListener)context;
                    activity.changeSelectingMode(true, false);
                    activity.refreshSelectingTitle();
                }
                selectIcon.setVisibility(View.VISIBLE);
            }
            return true;
        }

        @Override
        public void onClick(View view) {
            Context context;
            // While any file is selected, a click toggles this file instead of opening it.
            // Example: with only A selected, clicking A empties the list, hides its marker and
            // leaves selecting mode, while clicking B adds B.
            if(!selectedProjects.isEmpty()) {
                if (selectedProjects.contains(file)) {
                    selectedProjects.remove(file);
                    selectIcon.setVisibility(View.INVISIBLE);
                    if(selectedProjects.size() == 0) {
                        context = AlbumsHelper.getContextFromView(view);
                        if (context instanceof SelectingProjectsListener) {
                            SelectingProjectsListener activity = (SelectingProjectsListener) context;
                            activity.changeSelectingMode(false, false);
                        }
                    }
                } else {
                    selectedProjects.add(file);
                    selectIcon.setVisibility(View.VISIBLE);
                }
                // The title is refreshed after both adding and removing, so the host title follows
                // every change.
                context = AlbumsHelper.getContextFromView(view);
                if(context instanceof SelectingProjectsListener){
                    SelectingProjectsListener activity = (SelectingProjectsListener)context;
                    activity.refreshSelectingTitle();
                }
            } else {
                if (isLocked) {
                    // The context must be an Activity here, or the cast throws. The from code
                    // is FROM_LESSONS for a school project and FROM_STORAGE otherwise.
                    Activity activity = (Activity) AlbumsHelper.getContextFromView(view);
                    BuyProVersionActivity.startActivity(activity, file.getPath(), isSchool ? BuyProVersionActivity.FROM_LESSONS : BuyProVersionActivity.FROM_STORAGE, -1);
                } else {
                    // Passes the position stored at bind time, not a live adapter position.
                    if(mOnOpenProject != null) mOnOpenProject.onClick(file, position);
                }
            }
        }
    }

    /**
     * onCancelClick is the listener that each holder calls to open an unlocked project.
     */
    public ProfileMyProjectsAdapter(Cursor myDataset, OnFileClickListener onCancelClick) {
        mDataset = myDataset;
        mOnCancelClick = onCancelClick;
    }

    @Override
    public int getItemCount() {
        return mDataset.getCount();
    }

    /**
     * Scans the cursor from the first row, comparing the filename column with the file's name
     * only, not its folder. The first match is notified and the scan stops; no match notifies
     * nothing. The cursor is left moved, which binding tolerates because it repositions first.
     */
    public void notifyItemChanged(File currentFile){
        String currentFileName = currentFile.getName();
        mDataset.moveToFirst();
        while (!mDataset.isAfterLast()) {
            String fileName = mDataset.getString(mDataset.getColumnIndex("filename"));
            if(fileName.equals(currentFileName)) {
                notifyItemChanged(mDataset.getPosition());
                break;
            }
            mDataset.moveToNext();
        }
    }

    /**
     * Same name scan as above, but notifies removal at the position the row has in the current
     * cursor.
     */
    public void notifyItemRemoved(File currentFile){
        String currentFileName = currentFile.getName();
        mDataset.moveToFirst();
        while (!mDataset.isAfterLast()) {
            String fileName = mDataset.getString(mDataset.getColumnIndex("filename"));
            if(fileName.equals(currentFileName)) {
                notifyItemRemoved(mDataset.getPosition());
                break;
            }
            mDataset.moveToNext();
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Positioning is needed because the shared cursor may have been moved by a name scan or an
        // earlier bind.
        mDataset.moveToPosition(position);

        holder.position = position;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(holder.mImageView.getContext());
        String projectFolder = prefs.getString("projectfolder", BaseActivity.DEFAULT_PROJECTFOLDER);
        // Folder and name are joined with no separator, so the projectfolder value must end with
        // one.
        File file = new File(projectFolder + mDataset.getString(mDataset.getColumnIndex("filename")));
        holder.file = file;

        // transparence is a fraction of full opacity. Example: 0.5 gives alpha 127, while 0, or
        // any value under 1/255, gives 0 and is shown fully opaque.
        int alpha = (int)(255 * mDataset.getFloat(mDataset.getColumnIndex("transparence")));
        holder.mImageView.setImageAlpha(alpha == 0 ? 255 : alpha);

        Uri uri = Uri.fromFile(file);
        holder.mImageView.setImageURI(uri);
        // The request decodes at the holder's thumbnail size. The controller replaces the one set
        // by setImageURI and adds tap-to-retry for the retry image.
        ImageRequest imageRequest = ImageRequestBuilder
                .newBuilderWithSource(uri)
                .setResizeOptions(new ResizeOptions(holder.width, holder.height))
                .build();
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setTapToRetryEnabled(true)
                .setUri(uri)
                .setImageRequest(imageRequest)
                .build();
        holder.mImageView.setController(controller);

        boolean locked = mDataset.getInt(mDataset.getColumnIndex("locked")) == 1;
        // A locked row counts only while the product is not unlocked; isLocked then sends clicks
        // to the purchase screen instead of opening the project.
        if(!Products.PRODUCTS.isUnlocked() && locked){
            holder.isLocked = true;
            holder.lockIcon.setVisibility(View.VISIBLE);
        } else {
            holder.isLocked = false;
            holder.lockIcon.setVisibility(View.INVISIBLE);
        }

        // Holders are recycled, so the marker is set both ways from the shared selection.
        if(selectedProjects.contains(file)){
            holder.selectIcon.setVisibility(View.VISIBLE);
        } else {
            holder.selectIcon.setVisibility(View.INVISIBLE);
        }

        // A course_id of "-1" marks a non-school project; any other value counts as school.
        holder.isSchool = !mDataset.getString(mDataset.getColumnIndex("course_id")).equals("-1");

        // Sync state shows only when unlocked: is_sync 1 or 2 shows success, -1 shows failure, 0
        // shows the in-progress icon while SyncHelper.isSyncing is set, and any other case hides
        // the icon.
        if(Products.PRODUCTS.isUnlocked()){
            holder.syncIcon.setVisibility(View.VISIBLE);
            int is_sync = mDataset.getInt(mDataset.getColumnIndex("is_sync"));
            if(is_sync == 1 || is_sync == 2){
                holder.syncIcon.setImageResource(R.drawable.account_sync_success);
            } else if(is_sync == -1){
                holder.syncIcon.setImageResource(R.drawable.account_sync_fail);
            } else if(SyncHelper.isSyncing && is_sync == 0){
                holder.syncIcon.setImageResource(R.drawable.account_sync_process);
            } else {
                holder.syncIcon.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public ProfileMyProjectsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.projects_fragment_page_item, parent, false);
        ViewHolder vh = new ViewHolder(v);
        // The adapter's listener becomes the holder's open handler.
        vh.mOnOpenProject = mOnCancelClick;
        return vh;
    }
}
