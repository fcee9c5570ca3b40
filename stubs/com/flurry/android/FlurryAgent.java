/*
 * Stand-in for Flurry's FlurryAgent (analytics), which no registry serves as a jar. It sends
 * nothing anywhere: it logs each session and event under the tag "photomash".
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "photomash";

    public static void onStartSession(Context context, String apiKey) {
        Log.i(TAG, "Flurry session start: " + context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "Flurry session end: " + context.getClass().getSimpleName());
    }

    public static void onEvent(String event) {
        Log.i(TAG, "Flurry event: " + event);
    }

    public static void onEvent(String event, Map<String, String> params) {
        Log.i(TAG, "Flurry event: " + event + " " + params);
    }
}
