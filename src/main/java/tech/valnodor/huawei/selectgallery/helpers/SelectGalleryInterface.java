/*
 * Contract the host activity implements so gallery fragments can drive navigation and photo
 * choice. SelectPhotoFragment reads the current album only through getAlbum.
 */
package tech.valnodor.huawei.selectgallery.helpers;

import tech.valnodor.huawei.selectgallery.album.PhoneAlbum;

public interface SelectGalleryInterface {
    void scrollCameraFragment(int direction);
    void choosePhoto(String photoImageUrl);
    void openAlbum(PhoneAlbum phoneAlbum);
    PhoneAlbum getAlbum();

    void setPhotoPath(String imagePath);
}
