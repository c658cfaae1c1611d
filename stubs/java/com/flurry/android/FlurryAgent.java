package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Flurry analytics SDK's FlurryAgent: a plain analytics stand-in that writes
 * events to the log when logging is enabled. Nothing is sent anywhere, so it needs no API key.
 */
public class FlurryAgent {
    private static boolean logEnabled;
    private static int logLevel = Log.WARN;

    public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
        log("event " + eventId + (timed ? " (timed) " : " ") + parameters);
    }

    public static void endTimedEvent(String eventId) {
        log("end of timed event " + eventId);
    }

    private static void log(String message) {
        if (logEnabled) {
            Log.println(logLevel, "FlurryAgent", message);
        }
    }

    public static class Builder {
        private boolean logEnabled;
        private int logLevel = Log.WARN;

        public Builder withLogEnabled(boolean logEnabled) {
            this.logEnabled = logEnabled;
            return this;
        }

        public Builder withLogLevel(int logLevel) {
            this.logLevel = logLevel;
            return this;
        }

        public void build(Context context, String apiKey) {
            FlurryAgent.logEnabled = logEnabled;
            FlurryAgent.logLevel = logLevel;
        }
    }
}
