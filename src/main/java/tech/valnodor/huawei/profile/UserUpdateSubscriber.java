/*
 * Success handler for the user update that follows a picture upload; it shows the picked image URI
 * held by its UserpicUploadSubscriber in that fragment.
 */
package tech.valnodor.huawei.profile;

import android.util.Log;

import rx.functions.Action1;

class UserUpdateSubscriber implements Action1 <Boolean>{

    final UserpicUploadSubscriber subscriber;

    UserUpdateSubscriber(UserpicUploadSubscriber s) {
        subscriber = s;
    }


    @Override
    public void call(Boolean aBoolean) {
        Log.d("syncProj", "success update user");
        subscriber.profileFragment.userImage.setImageURI(subscriber.uri);

    }
}
