package com.appodeal.ads;

import android.app.Activity;

import com.appodeal.ads.utils.Log;

/**
 * Stand-in for the Appodeal ad SDK: shows no ads, records what it is given. Tests read the public
 * fields and set {@link #loaded}.
 */
public class Appodeal {

    public static final int INTERSTITIAL = 3;

    public static volatile boolean initialized;
    public static volatile String appKey;
    public static volatile boolean consent;
    public static volatile Activity activity;
    /** Answer of isLoaded; false until a test sets it. */
    public static volatile boolean loaded;
    /** Number of show calls. */
    public static volatile int shows;

    public static void setLogLevel(Log.LogLevel level) {
    }

    public static void setChildDirectedTreatment(boolean childDirected) {
    }

    public static void disableLocationPermissionCheck() {
    }

    public static void initialize(Activity activity, String appKey, int adTypes, boolean consent) {
        Appodeal.activity = activity;
        Appodeal.appKey = appKey;
        Appodeal.consent = consent;
        Appodeal.initialized = true;
    }

    /**
     * isLoaded ignores adTypes, so one flag answers for every ad type; the SDK answers for each ad
     * type.
     */
    public static boolean isLoaded(int adTypes) {
        return loaded;
    }

    public static void show(Activity activity, int adTypes) {
        shows++;
    }
}
