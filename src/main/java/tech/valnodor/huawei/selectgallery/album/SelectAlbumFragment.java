/*
 * Shows the phone's albums as a grid below a camera preview strip, and switches the same
 * RecyclerView between the album list and one album's photos. onCreateView binds the views, adds a
 * scroll listener that forwards vertical deltas to the activity, and starts loading albums. It
 * also sizes the camera container from the screen width and adds or resizes the CameraFragment.
 * The activity routes back presses to onBackPressed, which restores the album adapter kept in the
 * adapter field, or passes back on when albums are already showing.
 */
package tech.valnodor.huawei.selectgallery.album;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;

import tech.valnodor.huawei.R;
import tech.valnodor.huawei.application.BaseApplication;
import tech.valnodor.huawei.application.BaseFragment;
import tech.valnodor.huawei.selectgallery.SelectGalleryActivity;
import tech.valnodor.huawei.selectgallery.camera.CameraFragment;
import tech.valnodor.huawei.selectgallery.helpers.AlbumsHelper;
import tech.valnodor.huawei.selectgallery.helpers.OnPhoneImagesObtained;
import tech.valnodor.huawei.selectgallery.helpers.SelectGalleryInterface;
import tech.valnodor.huawei.selectgallery.photo.SelectPhotoAdapter;

public class SelectAlbumFragment extends BaseFragment {

    @BindView(R.id.feed_recycler) RecyclerView galleryRecycler;
    @BindView(R.id.no_content_container) View noContent;
    @BindView(R.id.no_content_text) TextView noContentText;
    @BindView(R.id.camera_container) ViewGroup cameraContainer;
    @BindView(R.id.toolbar) Toolbar toolbar;
    private SelectAlbumAdapter adapter;

    private RecyclerView.OnScrollListener onGalleryScrollListener;

    /**
     * Returns a new fragment with no arguments set.
     */
    public static Fragment newInstance(int sectionNumber) {
        return new SelectAlbumFragment();
    }

    /**
     * onComplete sets a grid with a column count from resources and keeps the album adapter in
     * adapter, so onBackPressed can restore it later.
     */
    public void getPhotosList() {
        AlbumsHelper.getPhoneAlbums(getActivity(), new OnPhoneImagesObtained() {
            @Override
            public void onComplete(ArrayList<PhoneAlbum> allAlbums) {

                galleryRecycler.setLayoutManager(new GridLayoutManager(getContext(),
                        getResources().getInteger(R.integer.feed_column_count)));
                adapter = new SelectAlbumAdapter(allAlbums);
                // Tapping an album swaps a photo adapter for that album into the same recycler,
                // without calling the activity's openAlbum.
                adapter.setOnItemClickListener(new OnAlbumItemClickListener() {
                    @Override
                    public void onClick(PhoneAlbum album) {
                        SelectPhotoAdapter adapter
                                = new SelectPhotoAdapter(album.getAlbumPhotos());
                        galleryRecycler.setAdapter(adapter);
                    }
                });
                galleryRecycler.setAdapter(adapter);
            }

            @Override
            public void onError() {
                // On error the empty-state view shows the no-photos text, and the recycler gets no
                // adapter.
                noContent.setVisibility(View.VISIBLE);
                noContentText.setText(getResources().getText(R.string.no_photos));
            }
        });
    }

    @Override
    public void onBackPressed() {
        // While photos are shown, back restores the saved album adapter; while albums are shown,
        // it falls through to the activity's default back handling.
        if (galleryRecycler.getAdapter() instanceof SelectAlbumAdapter)
            ((SelectGalleryActivity) getActivity()).onBackPressedBase();
        else
            galleryRecycler.setAdapter(adapter);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so the container's layout params are not applied to the root
        // view.
        View rootView = inflater.inflate(R.layout.selectgallery_fragment_page, null);
        ButterKnife.bind(this, rootView);

        onGalleryScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                FragmentActivity activity = getActivity();
                // Only a host implementing SelectGalleryInterface receives the vertical scroll
                // delta.
                if (activity instanceof SelectGalleryInterface)
                    ((SelectGalleryInterface) activity).scrollCameraFragment(dy);
            }
        };
        galleryRecycler.addOnScrollListener(onGalleryScrollListener);

        // Started after binding, because both callbacks touch the bound views.
        getPhotosList();

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        ViewGroup.LayoutParams layoutParams = cameraContainer.getLayoutParams();
        // Height is a quarter or half of the screen width and width is the full width, e.g. 270 or
        // 540 by 1080 on a 1080px screen.
        if (BaseApplication.isHaloMini)
            layoutParams.height = displayMetrics.widthPixels / 4;
        else
            layoutParams.height = displayMetrics.widthPixels / 2;
        layoutParams.width = displayMetrics.widthPixels;
        cameraContainer.setLayoutParams(layoutParams);

        final FragmentManager fragmentManager = getChildFragmentManager();
        // A fresh start adds a sized camera fragment; after recreation the restored one is found
        // by tag and gets sizes computed from the current screen width.
        if (savedInstanceState == null) {
            CameraFragment fragment = new CameraFragment();
            fragment.setSizes(layoutParams.width, layoutParams.height);

            fragmentManager.beginTransaction()
                    .add(R.id.camera_container, fragment, "camera_fragment")
                    .commit();
        } else {
            CameraFragment cameraFragmentByTag = (CameraFragment) fragmentManager.findFragmentByTag("camera_fragment");
            if (cameraFragmentByTag != null)
                cameraFragmentByTag.setSizes(layoutParams.width, layoutParams.height);
        }

        ((SelectGalleryActivity) getActivity()).setSupportActionBar(toolbar);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter, scroll listener and item click listener are detached before the fields are
        // nulled, so the view and its callbacks are released with the view.
        galleryRecycler.setAdapter(null);
        galleryRecycler.removeOnScrollListener(onGalleryScrollListener);
        if (adapter != null)
            adapter.setOnItemClickListener(null);
        adapter = null;
        galleryRecycler = null;
        onGalleryScrollListener = null;
    }
}
