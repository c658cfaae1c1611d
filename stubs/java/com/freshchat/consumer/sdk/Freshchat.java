package com.freshchat.consumer.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Stand-in for the Freshchat support-chat SDK. There is no chat service here: the user has no
 * restored conversation, no message ever arrives (unread count 0), and the conversation screen
 * is not shown.
 */
public class Freshchat {
    /** Local broadcast action sent when the user's restore id is generated; never sent here. */
    public static final String FRESHCHAT_USER_RESTORE_ID_GENERATED = "com.freshchat.consumer.sdk.UserRestoreIdGenerated";

    private final FreshchatUser user = new FreshchatUser();

    public static Freshchat getInstance(Context context) {
        return new Freshchat();
    }

    public static void showConversations(Context context, ConversationOptions options) {
        Log.d("Freshchat", "no support chat on this host");
    }

    public FreshchatUser getUser() {
        return user;
    }

    public void getUnreadCountAsync(final UnreadCountCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(FreshchatCallbackStatus.STATUS_SUCCESS, 0);
            }
        });
    }
}
