/*
 * Callback for loading phone albums: onComplete gets the album list, and onError reports a failure
 * without any details.
 */
package tech.valnodor.huawei.selectgallery.helpers;

import java.util.ArrayList;

import tech.valnodor.huawei.selectgallery.album.PhoneAlbum;

public interface OnPhoneImagesObtained {
    void onComplete(ArrayList<PhoneAlbum> phoneAlbumList);
    void onError();
}
