/*
 * Writes debug messages to Logcat under one fixed tag.
 */
package com.dorrobex.imagetools.utils;

import android.util.Log;

public class LogUtil {

    private static final String TAG = "ImageTools";

    public static void logd(String message) {
        Log.d(TAG, message);
    }
}
