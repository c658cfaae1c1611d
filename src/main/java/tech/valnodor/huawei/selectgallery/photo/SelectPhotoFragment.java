/*
 * Shows the current album's photos in a grid. onCreateView inflates the layout and binds views
 * with ButterKnife, then calls getPhotosList. That method gets the album from the host activity
 * through SelectGalleryInterface and gives the recycler a grid layout and a SelectPhotoAdapter.
 */
package tech.valnodor.huawei.selectgallery.photo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import tech.valnodor.huawei.R;
import tech.valnodor.huawei.application.BaseFragment;
import tech.valnodor.huawei.selectgallery.album.PhoneAlbum;
import tech.valnodor.huawei.selectgallery.helpers.SelectGalleryInterface;

public class SelectPhotoFragment extends BaseFragment {

    @BindView(R.id.feed_recycler)
    RecyclerView galleryRecycler;
    private SelectPhotoAdapter selectGalleryAdapter;

    /**
     * The returned fragment takes no state from this call; the album it shows is read from the
     * activity when its view is created.
     */
    public static Fragment newInstance(PhoneAlbum phoneAlbum) {
        Fragment tab = new SelectPhotoFragment();
        return tab;
    }

    public void getPhotosList() {
        // If the activity does not implement the interface, or getAlbum returns null, the recycler
        // is left with no layout manager and no adapter, and the grid stays empty.
        if (getActivity() instanceof SelectGalleryInterface) {
            PhoneAlbum phoneAlbum = ((SelectGalleryInterface) getActivity()).getAlbum();
            if (phoneAlbum != null) {
                // The column count comes from the feed_column_count integer resource, so it can
                // differ by device configuration.
                GridLayoutManager layoutManager = new GridLayoutManager(getContext(), getResources().getInteger(R.integer.feed_column_count));
                galleryRecycler.setLayoutManager(layoutManager);
                // Each call builds a new adapter over the album's photo list, replacing any
                // earlier one.
                selectGalleryAdapter = new SelectPhotoAdapter(phoneAlbum.getAlbumPhotos());
                galleryRecycler.setAdapter(selectGalleryAdapter);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        final View myView;
        myView = inflater.inflate(R.layout.feed_section_fragment_page, null);

        ButterKnife.bind(this, myView);
        // Must come after bind, because galleryRecycler is null until ButterKnife has set it.
        getPhotosList();

        return myView;
    }
}
