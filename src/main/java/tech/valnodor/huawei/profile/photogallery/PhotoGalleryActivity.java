/*
 * Hosts the gallery fragment and a header that appears while projects are selected. It acts as the
 * listener that the gallery's view holders call when selection starts, changes or ends. Leaving
 * selection mode goes through changeSelectingMode, whether it comes from the close button, from a
 * delete or from a resume. That method hides the header and tells the gallery fragment to cancel
 * its selection, passing whether items were deleted. Selected items live in the shared
 * ProfileMyProjectsAdapter.selectedProjects collection, which the delete handler walks.
 */
package tech.valnodor.huawei.profile.photogallery;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.OnClick;

import java.io.File;

import tech.valnodor.huawei.R;
import tech.valnodor.huawei.application.BaseActivity;
import tech.valnodor.huawei.database.table.ValnoDorDatabaseHelper;
import tech.valnodor.huawei.profile.ProfileMyProjectsAdapter;
import tech.valnodor.huawei.view.SelectingProjectsListener;

public class PhotoGalleryActivity extends BaseActivity
        implements SelectingProjectsListener {

    @BindView(R.id.header_select_group) Group selectGroup;
    @BindView(R.id.header_select_title) TextView selectingHeader;

    @Override
    public void changeSelectingMode(boolean isSelecting, boolean itemsDeleted) {
        // The bound views are null until binding has run, so a call before that does nothing, and
        // the fragment is not notified either.
        if (selectGroup != null) {
            this.selectGroup.setVisibility(isSelecting ? View.VISIBLE : View.INVISIBLE);

            if (!isSelecting) {
                Fragment galleryFragment = getSupportFragmentManager().findFragmentById(R.id.gallery_container);
                if (galleryFragment instanceof ProfileGalleryFragment && galleryFragment != null) {
                    ((ProfileGalleryFragment) galleryFragment).cancelSelecting(itemsDeleted);
                }
            }
        }
    }

    @OnClick(R.id.header_select_close)
    public void onCancelSelectClick() {
        changeSelectingMode(false, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        layoutId = R.layout.activity_photogallery;
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the existing fragment, so adding it only on
        // first creation keeps a second gallery out of the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.gallery_container, new ProfileGalleryFragment())
                    .commit();
        }
    }

    @OnClick(R.id.header_select_delete)
    public void onDeleteSelectedClick() {
        // Each selected file and its media row are removed before selection mode ends with a
        // reload, so the reload sees them already gone.
        for (File file : ProfileMyProjectsAdapter.selectedProjects) {
            // A failure to mark the row is printed and the file is still deleted, so one bad row
            // does not stop the loop.
            try {
                new ValnoDorDatabaseHelper(this).markMediaToRemove(file.getName());
            } catch (Exception e) {
                e.printStackTrace();
            }
            file.delete();
        }
        changeSelectingMode(false, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every return to the screen drops any selection mode, with itemsDeleted false.
        onCancelSelectClick();
    }

    @Override
    public void refreshSelectingTitle() {
        // The title is hidden, not filled in, each time the selection changes.
        this.selectingHeader.setVisibility(View.GONE);
    }

}
