/*
 * Runs image requests whose options come from a UZModuleContext: compress a file, compress base64
 * or file data back into base64, rotate, round the corners, resize, and read a file as base64.
 * Most methods read their options and decode or resolve the image on the calling thread, then
 * queue the heavy work on one worker thread. That task writes its output into the compress folder
 * and replies through MouleUtil.successResult with a path or a base64 string. The failures the
 * code checks for go back the same way, under error or errMsg. The quality field carries over
 * between calls of jsmethod_compressLocalImage, and every queued task shares the reply map.
 */
package com.dorrobex.imagetools;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.dorrobex.imagetools.utils.BitmapUtil;
import com.dorrobex.imagetools.utils.ImageUtil;
import com.dorrobex.imagetools.utils.LogUtil;
import com.nanchen.compresshelper.CompressHelper;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import top.zibin.luban.Luban;

public class ImageToolsModule extends UZModule {
    /**
     * Every saved or compressed output goes into the app's external files folder named compress;
     * this is resolved once, when the module is built.
     */
    private final String filePath = context().getExternalFilesDir("compress").getPath();
    /**
     * Holds the last quality set by a level in jsmethod_compressLocalImage. Levels outside 1 to 3
     * leave it alone, so after a level 3 call, a later level 0 call with a non-zero type still
     * compresses at 90.
     */
    private int quality = 70;
    /**
     * One map is shared by the background tasks. Each reply fills it, sends it, then clears it;
     * replies sent from the calling thread build their own map, so that two never mix keys.
     */
    private LinkedHashMap<String, Object> linkedHashMap = new LinkedHashMap<>();
    /**
     * A single worker thread runs the tasks one at a time, in the order the calls arrived. That
     * keeps the shared map from being filled by two tasks at once.
     */
    private ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();

    public ImageToolsModule(UZWebView webView) {
        super(webView);
    }

    /**
     * 压缩
     *
     * @param uzModuleContext
     */
    public void jsmethod_compression(UZModuleContext uzModuleContext) {
        String path = uzModuleContext.optString("path");
        double compressionValue = uzModuleContext.optDouble("value", 0.5);
        String fileType = uzModuleContext.optString("fileType", "jpeg");
        final String realPath = UZUtility.makeRealPath(path, getWidgetInfo());
        LogUtil.logd("[compression] realPath === " + realPath);
        final Bitmap bitmap = UZUtility.getLocalImage(realPath);
        // This local quality shadows the field, so this method neither reads nor changes the
        // level-based field. The cast truncates: a value of 0.5 gives 50, and 0.555 gives 55.
        final int quality = (int) (compressionValue * 100);
        // If the image cannot be decoded, nothing is queued and the error is sent at once.
        if (bitmap != null) {
            singleThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // A path under android_asset is not compressed from a File. The bitmap already
                    // decoded is written out at the chosen quality, and its path is replied at
                    // once.
                    if (realPath.contains("android_asset")) {
                        // The check is case-sensitive, so "b.PNG" is saved with the .jpg suffix.
                        String suffix = realPath.endsWith(".png") ? ".png" : ".jpg";
                        String result = BitmapUtil.saveImage(context(), bitmap, filePath, quality, suffix);
                        linkedHashMap.put("path", result);
                        MouleUtil.successResult(uzModuleContext, linkedHashMap);
                        linkedHashMap.clear();
                        return;
                    }
                    try {
                        Bitmap.CompressFormat compressFormat = fileType.equals("png") ? Bitmap.CompressFormat
                                .PNG : Bitmap.CompressFormat.JPEG;
                        LogUtil.logd("[jsmethod_compression] width == " + bitmap.getWidth() + "; height == " + bitmap.getHeight());
                        String compressPath;
                        // With a value of 0.5, an 800×600 image gets size limits of 400×300 and a
                        // quality of 50.
                        if (fileType.equals("png")){
                            // Only "png" goes through CompressHelper with the scaled size limits.
                            // Any other fileType goes through Luban at the same quality.
                            compressPath = new CompressHelper.Builder(context()).setMaxWidth((float) (bitmap.getWidth() * compressionValue)).setMaxHeight((float) (bitmap.getHeight() * compressionValue)).setQuality(quality).setCompressFormat(compressFormat).setFileName(System.currentTimeMillis() + "").setDestinationDirectoryPath(filePath).build().compressToFile(new File(UZUtility.makeRealPath(realPath, getWidgetInfo()))).getAbsolutePath();
                        }else{
                            try {
                                // Luban's get() runs in this thread and returns one result per
                                // loaded file; only one file is loaded, so the first entry is the
                                // output.
                                compressPath = Luban.with(context())
                                        .quality(quality)
                                        .load( new File(UZUtility.makeRealPath(realPath, getWidgetInfo())))
                                        .setTargetDir(filePath)
                                        .get().get(0).getPath();
                            } catch (IOException e) {
                                linkedHashMap.put("error","压缩失败");
                                MouleUtil.successResult(uzModuleContext, linkedHashMap);
                                linkedHashMap.clear();
                                e.printStackTrace();
                                return;
                            }
                        }
                        // The output is renamed only when the caller asked for "jpg" and the
                        // compressor named its file with .jpeg. For example, 1700.jpeg becomes
                        // 1700.jpg. The default fileType "jpeg" is left as it is.
                        File compressFile = new File(compressPath);
                        if (compressFile.getName().endsWith(".jpeg") && fileType.equals("jpg")) {
                            File temp = renameFile(compressFile.getAbsolutePath(), compressFile.getAbsolutePath().replace(".jpeg", ".jpg"));
                            compressPath = temp.getPath();
                            LogUtil.logd("file2 path====" + temp.getPath());
                        }
                        linkedHashMap.put("path", compressPath);
                        MouleUtil.successResult(uzModuleContext, linkedHashMap);
                        linkedHashMap.clear();
                    } catch (OutOfMemoryError e) {
                        linkedHashMap.put("error","压缩失败");
                        MouleUtil.successResult(uzModuleContext, linkedHashMap);
                        linkedHashMap.clear();
                        e.printStackTrace();
                    }
                }
            });
        } else {
            MouleUtil.successResult(uzModuleContext, Collections.singletonMap("error", "压缩失败"));
        }
    }

    /**
     * 压缩本地图片 Base64Str
     *
     * @param uzModuleContext
     */
    public void jsmethod_compressLocalImage(final UZModuleContext uzModuleContext) {
        // A type of 0 means imgData holds base64 text; any other value makes it a path.
        int receiveType = uzModuleContext.optInt("type", 0);
        int level = uzModuleContext.optInt("level", 0);
        final String imgData = uzModuleContext.optString("imgData");
        // Replies from this call, on this thread or in its task, use a map of their own.
        final LinkedHashMap<String, Object> linkedHashMap = new LinkedHashMap<>();
        // Level 1, 2 or 3 sets the shared quality to 50, 70 or 90. This happens before imgData is
        // checked, so even a call that fails on empty data changes the stored quality.
        switch (level) {
            case 1:
                quality = 50;
                break;
            case 2:
                quality = 70;
                break;
            case 3:
                quality = 90;
                break;
        }
        // The task keeps the quality of this call, whatever a later call sets.
        final int quality = this.quality;
        // An empty imgData is answered with errMsg alone, with no status key, whatever the type or
        // level.
        if (TextUtils.isEmpty(imgData)) {
            linkedHashMap.put("errMsg", "imgData is null");
            MouleUtil.successResult(uzModuleContext, linkedHashMap);
            linkedHashMap.clear();
            return;
        }
        if (receiveType == 0) {
            // Level 0 with base64 input compresses nothing: the same string is sent back with
            // status true.
            if (level == 0) {
                linkedHashMap.put("status", true);
                linkedHashMap.put("base64str", imgData);
                MouleUtil.successResult(uzModuleContext, linkedHashMap);
                linkedHashMap.clear();
                return;
            }
            // Only the text after the first comma is decoded. For example,
            // "data:image/png;base64,AAAA" decodes "AAAA". The output is always saved as .jpg;
            // data that holds no image is answered as an imgData error.
            final Bitmap bitmap = imgData.contains("base64,") ? ImageUtil.base64ToBitmap(imgData.split(",")[1]) : null;
            if (bitmap != null) {
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {

                        // The decoded image is written to the compress folder as a .jpg file. That
                        // file is then read back by path to produce the base64 reply, and it stays
                        // on disk.
                        String result = BitmapUtil.saveImage(context(), bitmap, filePath, quality, ".jpg");
                        LogUtil.logd("base64str 压缩：" + result);
                        linkedHashMap.put("status", true);
                        linkedHashMap.put("base64str", UZUtility.bitmapToBase64(result));
                        MouleUtil.successResult(uzModuleContext, linkedHashMap);
                        linkedHashMap.clear();

                    }
                });
            } else {
                linkedHashMap.put("status", false);
                linkedHashMap.put("errMsg", "imgData error");
                MouleUtil.successResult(uzModuleContext, linkedHashMap);
                linkedHashMap.clear();
            }
        } else {
            // A path input is not decoded or checked before it is queued. A missing or unreadable
            // file only shows up inside the task, through the catch below.
            final String realPath = makeRealPath(imgData);
            singleThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // As in jsmethod_compression, an asset path is decoded and written out at the
                    // chosen quality, with the suffix taken from the extension, and no Luban step.
                    if (realPath.contains("android_asset")) {
                        String suffix = realPath.endsWith(".png") ? ".png" : ".jpg";
                        String result = BitmapUtil.saveImage(context(), UZUtility.getLocalImage(realPath), filePath, quality, suffix);
                        linkedHashMap.put("status", true);
                        linkedHashMap.put("base64str", UZUtility.bitmapToBase64(result));
                        MouleUtil.successResult(uzModuleContext, linkedHashMap);
                        linkedHashMap.clear();
                        return;
                    }
                    String compressPath;
                    try {
                        File file = new File(realPath);
                        // This only logs whether the file exists; the compression is tried either
                        // way.
                        LogUtil.logd("file.exists: " + file.exists());
                        compressPath = Luban.with(context()).quality(quality).load(new File(realPath)).setTargetDir(filePath).get().get(0).getPath();
                    } catch (Exception e) {
                        linkedHashMap.put("status", false);
                        linkedHashMap.put("errMsg", e.getMessage());
                        MouleUtil.successResult(uzModuleContext, linkedHashMap);
                        linkedHashMap.clear();
                        e.printStackTrace();
                        return;
                    }
                    linkedHashMap.put("status", true);
                    linkedHashMap.put("base64str", UZUtility.bitmapToBase64(compressPath));
                    MouleUtil.successResult(uzModuleContext, linkedHashMap);
                    linkedHashMap.clear();
                }
            });
        }
    }

    /**
     * 修改文件命名
     *
     * @param fromFile
     * @param toFile
     * @return
     */
    private File renameFile(String fromFile, String toFile) {
        if (TextUtils.isEmpty(fromFile)) {
            return null;
        }
        if (TextUtils.isEmpty(toFile)) {
            return null;
        }
        File f = new File(fromFile);
        f.renameTo(new File(toFile));
        return new File(toFile);
    }

    /**
     * 0 原图
     * 1 旋转 180
     * 2 旋转 -90
     * 3 旋转 90
     * 4-7 依次为 0、180、-90、90 度，并设置 convert
     *
     * @param uzModuleContext
     */
    public void jsmethod_orientation(final UZModuleContext uzModuleContext) {
        String path = uzModuleContext.optString("path");
        // Values 1 to 7 pick an angle and a convert flag as in the table above. Every other value,
        // 0 included, falls to the default of no rotation and no convert.
        final int orientation = uzModuleContext.optInt("value");
        final String realPath = UZUtility.makeRealPath(path, getWidgetInfo());
        // The output keeps .png only for a .png path; any other extension, or none, is saved as
        // .jpg.
        final String type = realPath.endsWith(".png") ? ".png" : ".jpg";
        final int degrees;
        final boolean convert;
        final Bitmap bitmap = UZUtility.getLocalImage(realPath);
        LogUtil.logd("[orientation] realPath === " + realPath);
        LogUtil.logd("[orientation] value === " + orientation);
        // The image is decoded on the calling thread, so an unreadable path is answered before any
        // task is queued.
        if (bitmap == null) {
            MouleUtil.successResult(uzModuleContext, Collections.singletonMap("error", "图片读取失败"));
            return;
        }
        // For example, a value of 6 gives degrees -90 with convert true, the same angle as a value
        // of 2 but with the flag set.
        switch (orientation) {
            case 1:
                degrees = 180;
                convert = false;
                break;
            case 2:
                degrees = -90;
                convert = false;
                break;
            case 3:
                degrees = 90;
                convert = false;
                break;
            case 4:
                degrees = 0;
                convert = true;
                break;
            case 5:
                degrees = 180;
                convert = true;
                break;
            case 6:
                degrees = -90;
                convert = true;
                break;
            case 7:
                degrees = 90;
                convert = true;
                break;
            default:
                degrees = 0;
                convert = false;
                break;
        }
        singleThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap result = BitmapUtil.rotateBitmapByDegree(bitmap, degrees, convert);
                // The rotated image is saved at quality 100, so this step adds no lossy
                // compression of its own.
                String ret = BitmapUtil.saveImage(context(), result, filePath, 100, type);
                LogUtil.logd("[orientation] result === " + ret);
                linkedHashMap.put("path", ret);
                MouleUtil.successResult(uzModuleContext, linkedHashMap);
                linkedHashMap.clear();
            }
        });

    }

    /**
     * 圆角 默认 5px
     *
     * @param moduleContext
     */
    public void jsmethod_cornerRadius(UZModuleContext moduleContext) {
        String path = moduleContext.optString("path");
        // The radius defaults to 5 when value is absent and is passed unchanged to
        // getRoundCornerBitmap.
        final int value = moduleContext.optInt("value", 5);
        final Bitmap bitmap = UZUtility.getLocalImage(UZUtility.makeRealPath(path, getWidgetInfo()));
        if (bitmap == null) {
            MouleUtil.successResult(moduleContext, Collections.singletonMap("error", "图片读取失败"));
            return;
        }
        singleThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap temp = BitmapUtil.getRoundCornerBitmap(bitmap, value);
                // The output is always saved with a .png suffix, whatever format the input had.
                String result = BitmapUtil.saveImage(context(), temp, filePath, 100, ".png");
                linkedHashMap.put("path", result);
                MouleUtil.successResult(moduleContext, linkedHashMap);
                linkedHashMap.clear();
            }
        });
    }

    /**
     * 修改尺寸
     *
     * @param moduleContext
     */
    public void jsmethod_changeSize(UZModuleContext moduleContext) {
        String path = moduleContext.optString("path");
        JSONObject size = moduleContext.optJSONObject("size");
        // An absent size, like a missing w or h, gives 100.
        if (size == null) {
            size = new JSONObject();
        }
        // A missing w or h falls back to 100 on its own. For example, {"w":300} resizes to
        // 300×100, and an absent size gives 100×100.
        final int width = size.optInt("w", 100);
        final int height = size.optInt("h", 100);
        final String realPath = UZUtility.makeRealPath(path, getWidgetInfo());
        // As in jsmethod_orientation, only a .png path keeps .png; anything else is saved as .jpg,
        // at quality 100.
        final String type = realPath.endsWith(".png") ? ".png" : ".jpg";
        LogUtil.logd("[changeSize] realPath === " + realPath);
        final Bitmap bitmap = UZUtility.getLocalImage(realPath);
        if (bitmap == null) {
            MouleUtil.successResult(moduleContext, Collections.singletonMap("error", "图片读取失败"));
            return;
        }
        singleThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap tempBitmap = BitmapUtil.resizeImage(bitmap, width, height);
                String result = BitmapUtil.saveImage(context(), tempBitmap, filePath, 100, type);
                linkedHashMap.put("path", result);
                MouleUtil.successResult(moduleContext, linkedHashMap);
                linkedHashMap.clear();
            }
        });

    }

    /**
     * 获取图片 base64
     *
     * @param moduleContext
     */
    public void jsmethod_getBase64(UZModuleContext moduleContext) {
        String path = moduleContext.optString("path");
        // Runs on the calling thread, unlike the other methods, so it builds its own map rather than
        // use the one a background task may be filling.
        LinkedHashMap<String, Object> linkedHashMap = new LinkedHashMap<>();
        // The path is resolved against the widget, and the file's content is encoded on the
        // calling thread. The base64 value is whatever bitmapToBase64 returns for that path.
        String base64 = UZUtility.bitmapToBase64(UZUtility.makeRealPath(path, getWidgetInfo()));
        linkedHashMap.put("base64", base64);
        MouleUtil.successResult(moduleContext, linkedHashMap);
        linkedHashMap.clear();
    }

}
