package com.freshchat.consumer.sdk;

/**
 * Stand-in for Freshchat's options of the conversation screen; the tree sets none.
 */
public class ConversationOptions {
}
