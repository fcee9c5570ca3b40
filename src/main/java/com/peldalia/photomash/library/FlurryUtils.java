package com.peldalia.photomash.library;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.Map;

/**
 * The one place the app talks to Flurry analytics.
 */
public class FlurryUtils {

    /**
     * No key is set in this build; the agent keeps the session without one.
     */
    private static final String FLURRY_API_KEY = "";

    public static void startSession(Context context) {
        FlurryAgent.onStartSession(context, FLURRY_API_KEY);
    }

    public static void endSession(Context context) {
        FlurryAgent.onEndSession(context);
    }

    public static void onEvent(String event) {
        FlurryAgent.onEvent(event);
    }

    public static void onEvent(String event, Map<String, String> params) {
        FlurryAgent.onEvent(event, params);
    }
}
