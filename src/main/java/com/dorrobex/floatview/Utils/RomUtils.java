/*
 * Tells which system family the phone runs by testing whether the lowercased Build.MANUFACTURER
 * contains a fixed maker word; every check is false when the manufacturer is null.
 */
package com.dorrobex.floatview.Utils;

import android.os.Build;

/**
 * Which maker's system the phone runs, read from its manufacturer.
 */
public class RomUtils {

    public static boolean isMiui() {
        return manufacturerIs("xiaomi");
    }

    public static boolean isFlyme() {
        return manufacturerIs("meizu");
    }

    public static boolean isEmui() {
        return manufacturerIs("huawei");
    }

    public static boolean is360() {
        return manufacturerIs("qiku") || manufacturerIs("360");
    }

    private static boolean manufacturerIs(String maker) {
        return Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase().contains(maker);
    }
}
