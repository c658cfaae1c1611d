/*
 * Success handler for the picture upload. It shows the picked image at once, then sends
 * updateCurrentUser with the picture id from the response and the same token. That request's
 * subscription is added to the fragment's currentObservables, so onDestroyView can cancel it.
 */
package tech.valnodor.huawei.profile;

import android.net.Uri;
import android.util.Log;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import tech.valnodor.huawei.server.response.auth.AuthData;
import tech.valnodor.huawei.server.response.auth.UserpicResponse;

class UserpicUploadSubscriber implements Action1<UserpicResponse> {
    final ProfileFragment profileFragment;
    final Uri uri;
    final String token;

    UserpicUploadSubscriber(ProfileFragment fr, Uri uri, String token) {
        profileFragment = fr;
        this.uri = uri;
        this.token = token;
    }

    @Override
    public void call(UserpicResponse userpicResponse) {
        Log.d("syncProj", "success upload userpic file ");
        profileFragment.userImage.setImageURI(uri);
        AuthData data = new AuthData();
        data.setPicture(userpicResponse.getData().getId());
        // Results arrive on the main thread; success goes to UserUpdateSubscriber, which sets the
        // same image again, and errors are only logged.
        profileFragment.currentObservables.add(profileFragment.valnoDorApi.updateCurrentUser(token, data).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new UserUpdateSubscriber(this), new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Log.e("syncProj", "update user " + throwable.getMessage());
                    }
                }));
    }
}
