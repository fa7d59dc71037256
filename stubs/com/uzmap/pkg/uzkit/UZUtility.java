// Stand-in for the host engine's utilities (the host is not rebuilt): its path schemes, local
// images, Base64 of a file and CSS colours, as the modules call them.
package com.uzmap.pkg.uzkit;

import android.app.ActivityThread;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import com.uzmap.pkg.uzcore.uzmodule.WidgetInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

public class UZUtility {

    private static final String ASSET = "file:///android_asset/";

    /** "widget://x" is the app's widget folder among its assets, "fs://x" its files folder. */
    public static String makeRealPath(String path, WidgetInfo widgetInfo) {
        if (path == null) {
            return null;
        }
        if (path.startsWith("widget://")) {
            return ASSET + "widget/" + path.substring("widget://".length());
        }
        if (path.startsWith("fs://")) {
            return widgetInfo.fsPath + "/" + path.substring("fs://".length());
        }
        return path;
    }

    public static Bitmap getLocalImage(String path) {
        if (path == null) {
            return null;
        }
        if (path.startsWith(ASSET)) {
            try (InputStream in = ActivityThread.currentApplication().getAssets().open(path.substring(ASSET.length()))) {
                return BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                return null;
            }
        }
        return BitmapFactory.decodeFile(path);
    }

    public static String bitmapToBase64(String path) {
        try {
            return Base64.encodeToString(Files.readAllBytes(new File(path).toPath()), Base64.NO_WRAP);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Reads "#rgb", "#rrggbb" and "rgba(r,g,b,a)", a from 0 to 1. */
    public static int parseCssColor(String css) {
        String color = css.trim();
        if (color.startsWith("rgba(")) {
            String[] parts = color.substring(5, color.length() - 1).split(",");
            return Color.argb(Math.round(Float.parseFloat(parts[3].trim()) * 255), Integer.parseInt(parts[0].trim()),
                    Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()));
        }
        if (color.length() == 4) {
            color = "#" + color.charAt(1) + color.charAt(1) + color.charAt(2) + color.charAt(2) + color.charAt(3) + color.charAt(3);
        }
        return Color.parseColor(color);
    }
}
