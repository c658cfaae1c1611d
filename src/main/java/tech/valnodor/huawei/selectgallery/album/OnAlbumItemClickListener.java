/*
 * Callback by which an album list reports the tapped PhoneAlbum.
 */
package tech.valnodor.huawei.selectgallery.album;

public interface OnAlbumItemClickListener {
    void onClick(PhoneAlbum album);
}
