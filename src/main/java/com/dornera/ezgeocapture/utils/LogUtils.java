package com.dornera.ezgeocapture.utils;

import android.util.Log;

/**
 * Logging helpers; tags carry the app prefix and are cut to the platform's 23 characters.
 */
public class LogUtils {

    private static final String LOG_PREFIX = "ezGeo_";
    private static final int MAX_LOG_TAG_LENGTH = 23;

    public static String makeLogTag(String str) {
        String tag = LOG_PREFIX + str;
        return tag.length() > MAX_LOG_TAG_LENGTH ? tag.substring(0, MAX_LOG_TAG_LENGTH) : tag;
    }

    public static void LOGD(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void LOGE(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
