package com.freshchat.consumer.sdk;

/**
 * Stand-in for Freshchat's unread count callback.
 */
public interface UnreadCountCallback {
    void onResult(FreshchatCallbackStatus status, int unreadCount);
}
