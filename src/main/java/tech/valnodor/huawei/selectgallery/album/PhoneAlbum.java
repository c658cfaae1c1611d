package tech.valnodor.huawei.selectgallery.album;

import java.util.ArrayList;

/**
 * One album (media store bucket) of the phone's pictures: its name and the absolute paths of its
 * photos, newest first. The first photo is the album's cover.
 */
public class PhoneAlbum {
    private final String name;
    private final ArrayList<String> albumPhotos = new ArrayList<>();

    public PhoneAlbum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public ArrayList<String> getAlbumPhotos() {
        return albumPhotos;
    }
}
