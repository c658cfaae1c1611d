/*
 * Album grid built on SelectPhotoAdapter's ViewHolder and cell layout, so albums and photos share
 * cell size and thumbnail loading. Binding shows each album's first photo as a file Uri and sets
 * the album name as the image's content description. The list is the caller's own, read by
 * position on each bind and click.
 */
package tech.valnodor.huawei.selectgallery.album;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;

import tech.valnodor.huawei.R;
import tech.valnodor.huawei.selectgallery.photo.SelectPhotoAdapter;

/**
 * Grid of the phone's albums, one cell per album showing its cover (newest photo). A tap hands the
 * album to the listener.
 */
public class SelectAlbumAdapter extends RecyclerView.Adapter<SelectPhotoAdapter.ViewHolder> {

    private final ArrayList<PhoneAlbum> albums;
    private OnAlbumItemClickListener onItemClickListener;

    public SelectAlbumAdapter(ArrayList<PhoneAlbum> albums) {
        this.albums = albums;
    }

    public void setOnItemClickListener(OnAlbumItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public SelectPhotoAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final SelectPhotoAdapter.ViewHolder holder = new SelectPhotoAdapter.ViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_fragment_page_item, parent, false));
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time because the holder is rebound to other albums; NO_POSITION
                // while the item is removed or awaiting layout.
                int position = holder.getAdapterPosition();
                if (onItemClickListener != null && position != RecyclerView.NO_POSITION)
                    onItemClickListener.onClick(albums.get(position));
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(SelectPhotoAdapter.ViewHolder holder, int position) {
        PhoneAlbum album = albums.get(position);
        holder.image.setContentDescription(album.getName());
        // Requires each album to hold at least one photo; queryAlbums creates an album only while
        // adding a photo to it.
        holder.show(Uri.fromFile(new File(album.getAlbumPhotos().get(0))));
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }
}
