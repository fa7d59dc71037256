package com.dorrobex.imagetools.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

public class BitmapUtil {

    /**
     * Writes the bitmap into dir under a new name ending in suffix, as PNG for ".png" and JPEG at
     * quality otherwise; gives its path, or null when it can't be written.
     */
    public static String saveImage(Context context, Bitmap bitmap, String dir, int quality, String suffix) {
        File folder = new File(dir);
        // The result of mkdirs is ignored. An existing folder is fine; a folder that can't be made
        // makes the stream throw, which gives null.
        folder.mkdirs();
        // A random name, so saves into the same dir never overwrite each other.
        File file = new File(folder, UUID.randomUUID() + suffix);
        // Only an exact ".png" gives PNG, which ignores quality. ".PNG" or "png" gives JPEG.
        Bitmap.CompressFormat format = ".png".equals(suffix) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, quality, out);
        } catch (IOException e) {
            LogUtil.logd("[saveImage] " + e.getMessage());
            return null;
        }
        return file.getPath();
    }

    /** Rotates by degree; convert also mirrors the result left to right. */
    public static Bitmap rotateBitmapByDegree(Bitmap bitmap, int degree, boolean convert) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        if (convert) {
            // Scaling after the rotation mirrors the rotated image; the order of the two posts
            // matters.
            matrix.postScale(-1, 1);
        }
        // For angles that aren't right angles the result grows to hold the rotated bounds. A right
        // angle just swaps the sides: 100x50 turned by 90 gives 50x100.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** The image with its corners rounded by radius pixels, transparent outside them. */
    public static Bitmap getRoundCornerBitmap(Bitmap bitmap, int radius) {
        // ARGB_8888 has alpha, so the cut corners can be transparent.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
        // SRC_IN keeps the image only where the round rect was drawn. The mode must be set after
        // the shape is drawn and before the image.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return output;
    }

    public static Bitmap resizeImage(Bitmap bitmap, int w, int h) {
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }
}
