package com.freshchat.consumer.sdk;

/**
 * Stand-in for Freshchat's user. With no chat service, no conversation was ever restored, so
 * the user has no restore id.
 */
public class FreshchatUser {
    public String getRestoreId() {
        return null;
    }
}
