package tech.valnodor.huawei.selectgallery.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import tech.valnodor.huawei.selectgallery.album.PhoneAlbum;
import tech.valnodor.huawei.view.L;

/**
 * Reads the phone's albums from the media store, and finds the activity behind a view.
 */
public class AlbumsHelper {

    /**
     * Unwraps the view's context (tint and theme wrappers) down to its activity. A view outside
     * an activity gets its own context.
     */
    public static Context getContextFromView(View v) {
        Context context = v.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity)
                return context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return v.getContext();
    }

    /**
     * Queries the media store's images off the main thread and groups them by bucket, newest photo
     * and newest album first. The callback runs on the main thread, and only while the activity
     * lives: onError when the query fails (no permission, no cursor), onComplete otherwise.
     */
    public static void getPhoneAlbums(final Activity activity, final OnPhoneImagesObtained callback) {
        Observable.fromCallable(new Callable<ArrayList<PhoneAlbum>>() {
            @Override
            public ArrayList<PhoneAlbum> call() throws Exception {
                return queryAlbums(activity);
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ArrayList<PhoneAlbum>>() {
                    @Override
                    public void call(ArrayList<PhoneAlbum> albums) {
                        if (!activity.isFinishing() && !activity.isDestroyed())
                            callback.onComplete(albums);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        L.e("AlbumsHelper", throwable.getMessage());
                        if (!activity.isFinishing() && !activity.isDestroyed())
                            callback.onError();
                    }
                });
    }

    private static ArrayList<PhoneAlbum> queryAlbums(Context context) throws Exception {
        String[] projection = {
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME
        };
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor == null)
            throw new Exception("No media store cursor");
        LinkedHashMap<String, PhoneAlbum> albums = new LinkedHashMap<>();
        try {
            int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            int bucketIdColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID);
            int bucketNameColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            while (cursor.moveToNext()) {
                String path = cursor.getString(dataColumn);
                if (path == null)
                    continue;
                String bucketId = cursor.getString(bucketIdColumn);
                PhoneAlbum album = albums.get(bucketId);
                if (album == null) {
                    album = new PhoneAlbum(cursor.getString(bucketNameColumn));
                    albums.put(bucketId, album);
                }
                album.getAlbumPhotos().add(path);
            }
        } finally {
            cursor.close();
        }
        return new ArrayList<>(albums.values());
    }
}
