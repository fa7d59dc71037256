/*
 * Tests ImageToolsModule under Robolectric with native graphics, using a 240x160 image split into
 * four solid colour quarters. setUp saves that image as a PNG in a fresh temporary folder before
 * every test. Each call goes through ModuleHost by module and method name with JSON parameters,
 * and the first answer's JSON is read back. Tests then check the answer's fields, or decode the
 * file it names and check its size and chosen pixels. The last tests check error answers and that
 * calls made in quick succession each get their own answer.
 */
package com.dorrobex.imagetools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Base64;

import com.dorrobex.ModuleHost;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes Canvas drawing and getPixel work on real pixels, which the colour and
 * transparency checks depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageToolsModuleTest {

    /** The quarters of the 240x160 test image: top left, top right, bottom left, bottom right. */
    private static final int RED = Color.RED, GREEN = Color.GREEN, BLUE = Color.BLUE, YELLOW = Color.YELLOW;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit makes a new instance for every test, so each test gets its own host and its own image
     * file.
     */
    private final ModuleHost host = new ModuleHost();
    private String png;

    @Before
    public void setUp() throws Exception {
        host.start();
        png = image("photo.png", Bitmap.CompressFormat.PNG);
    }

    /**
     * Draws the four quarters and saves them in the given format under the temporary folder,
     * returning the file path; PNG ignores the quality of 90, JPEG uses it.
     */
    private String image(String name, Bitmap.CompressFormat format) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(240, 160, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        int[] colors = {RED, GREEN, BLUE, YELLOW};
        for (int i = 0; i < 4; i++) {
            paint.setColor(colors[i]);
            // Column i % 2 and row i / 2 pick the quarter, so i = 3 fills x 120 to 240 and y 80 to
            // 160 with yellow, the bottom right.
            canvas.drawRect(i % 2 * 120, i / 2 * 80, i % 2 * 120 + 120, i / 2 * 80 + 80, paint);
        }
        File file = new File(folder.getRoot(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 90, out);
        }
        return file.getPath();
    }

    private JSONObject answer(String method, JSONObject params) throws Exception {
        return ModuleHost.firstAnswer(host.call("ImageToolsModule", method, params.toString()));
    }

    private Bitmap result(String method, JSONObject params) throws Exception {
        // Decodes the file named by the answer's "path"; a missing or unreadable file gives null,
        // and the test then fails on the first use of the bitmap.
        return BitmapFactory.decodeFile(answer(method, params).getString("path"));
    }

    @Test
    public void compressionToPngScalesByValue() throws Exception {
        // A value of 0.5 halves both sides, 240 x 160 becoming 120 x 80.
        JSONObject answer = answer("compression", new JSONObject().put("path", png).put("value", 0.5).put("fileType", "png"));
        assertTrue(answer.getString("path").endsWith(".png"));
        Bitmap bitmap = BitmapFactory.decodeFile(answer.getString("path"));
        assertEquals(120, bitmap.getWidth());
        assertEquals(80, bitmap.getHeight());
    }

    @Test
    public void compressionRenamesJpegOnlyWhenJpgIsAsked() throws Exception {
        String jpeg = image("photo.jpeg", Bitmap.CompressFormat.JPEG);
        // Asking for "jpg" on a .jpeg file gives a .jpg path and keeps the full 240 width.
        String jpg = answer("compression", new JSONObject().put("path", jpeg).put("fileType", "jpg")).getString("path");
        assertTrue(jpg.endsWith(".jpg"));
        assertEquals(240, BitmapFactory.decodeFile(jpg).getWidth());
        String kept = answer("compression", new JSONObject().put("path", jpeg).put("fileType", "jpeg")).getString("path");
        assertTrue(kept.endsWith(".jpeg"));
        assertTrue(new File(kept).isFile());
    }

    @Test
    public void compressLocalImageBranches() throws Exception {
        String data = "data:image/png;base64," + Base64.encodeToString(Files.readAllBytes(new File(png).toPath()), Base64.NO_WRAP);
        // Without a level the data URI comes back exactly as sent.
        JSONObject same = answer("compressLocalImage", new JSONObject().put("imgData", data));
        assertEquals(data, same.getString("base64str"));

        byte[] low = Base64.decode(answer("compressLocalImage", new JSONObject().put("imgData", data).put("level", 1)).getString("base64str"), Base64.DEFAULT);
        byte[] high = Base64.decode(answer("compressLocalImage", new JSONObject().put("imgData", data).put("level", 3)).getString("base64str"), Base64.DEFAULT);
        // 0xFF 0xD8 is the JPEG start marker, so level 1 re-encodes the PNG as JPEG; level 1 must
        // also give fewer bytes than level 3.
        assertEquals((byte) 0xFF, low[0]);
        assertEquals((byte) 0xD8, low[1]);
        assertTrue(low.length < high.length);

        // Text with no data URI prefix, an empty string and a data URI whose payload is no image
        // each answer an error message.
        JSONObject error = answer("compressLocalImage", new JSONObject().put("imgData", "plain text").put("level", 1));
        assertFalse(error.getBoolean("status"));
        assertEquals("imgData error", error.getString("errMsg"));
        assertEquals("imgData is null", answer("compressLocalImage", new JSONObject().put("imgData", "")).getString("errMsg"));
        assertEquals("imgData error", answer("compressLocalImage", new JSONObject().put("imgData", "data:image/png;base64,AAAA").put("level", 1)).getString("errMsg"));

        // With type 1, imgData is taken as a file path rather than a data URI, and the result
        // keeps the 240 width.
        JSONObject file = answer("compressLocalImage", new JSONObject().put("type", 1).put("imgData", png).put("level", 2));
        assertTrue(file.getBoolean("status"));
        byte[] jpeg = Base64.decode(file.getString("base64str"), Base64.DEFAULT);
        assertEquals(240, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
        JSONObject missing = answer("compressLocalImage", new JSONObject().put("type", 1).put("imgData", png + ".missing"));
        assertFalse(missing.getBoolean("status"));
    }

    @Test
    public void orientationTable() throws Exception {
        // For each value: the colour that ends up at the top left corner, and whether width and height swap.
        int[] topLeft = {RED, YELLOW, GREEN, BLUE, GREEN, BLUE, YELLOW, RED};
        // Values 2, 3, 6 and 7 swap the sides, so the width becomes 160; value 1, for example,
        // puts yellow, the bottom right quarter, at the top left, as a half turn would.
        boolean[] swapped = {false, false, true, true, false, false, true, true};
        for (int value = 0; value < 8; value++) {
            Bitmap bitmap = result("orientation", new JSONObject().put("path", png).put("value", value));
            assertEquals("value " + value, swapped[value] ? 160 : 240, bitmap.getWidth());
            // Point (5, 5) lies well inside whichever quarter lands at the top left, so the check
            // does not depend on edge blending.
            assertEquals("value " + value, topLeft[value], bitmap.getPixel(5, 5));
        }
    }

    @Test
    public void cornerRadiusMakesCornersTransparent() throws Exception {
        // The result is a PNG, since JPEG cannot hold the transparent corners checked below.
        JSONObject answer = answer("cornerRadius", new JSONObject().put("path", png).put("value", 20));
        assertTrue(answer.getString("path").endsWith(".png"));
        Bitmap bitmap = BitmapFactory.decodeFile(answer.getString("path"));
        // The outermost corner pixels fall outside the 20 pixel rounding, while (20, 20) and (200,
        // 140) lie inside the curve and keep their quarter colours.
        assertEquals(0, Color.alpha(bitmap.getPixel(0, 0)));
        assertEquals(0, Color.alpha(bitmap.getPixel(239, 159)));
        assertEquals(RED, bitmap.getPixel(20, 20));
        assertEquals(YELLOW, bitmap.getPixel(200, 140));
    }

    @Test
    public void changeSizeGivesExactlyTheSize() throws Exception {
        Bitmap sized = result("changeSize", new JSONObject().put("path", png).put("size", new JSONObject().put("w", 60).put("h", 30)));
        assertEquals(60, sized.getWidth());
        assertEquals(30, sized.getHeight());
        // With no size given the image becomes 100 x 100, regardless of the 240 x 160 source.
        Bitmap defaults = result("changeSize", new JSONObject().put("path", png));
        assertEquals(100, defaults.getWidth());
        assertEquals(100, defaults.getHeight());
    }

    @Test
    public void anUnreadableImageAnswersAnError() throws Exception {
        JSONObject missing = new JSONObject().put("path", png + ".missing");
        // compression answers with its own error text when the file is missing, while the other
        // three methods share one read-failure text.
        assertEquals("压缩失败", answer("compression", missing).getString("error"));
        for (String method : new String[] {"orientation", "cornerRadius", "changeSize"}) {
            assertEquals(method, "图片读取失败", answer(method, missing).getString("error"));
        }
    }

    @Test
    public void quickCallsEachGetTheirOwnAnswer() throws Exception {
        // An answer that waits holds the worker, so each pair of calls is made before its tasks run.
        Semaphore held = new Semaphore(0);
        ((ImageToolsModule) host.module("ImageToolsModule")).jsmethod_orientation(new UZModuleContext(
                new JSONObject().put("path", png).toString(), host.webView, answer -> held.acquireUninterruptibly()));
        List<List<JSONObject>> answers = new ArrayList<>();
        // Two calls of each method, made before any of them runs, check that a second call to the
        // same method does not take or replace the first call's answer.
        for (String method : new String[] {"cornerRadius", "cornerRadius", "changeSize", "changeSize"}) {
            // The empty size object makes changeSize fall back to its defaults.
            answers.add(host.call("ImageToolsModule", method, new JSONObject().put("path", png).put("size", new JSONObject()).toString()));
        }
        // Releasing only after all four calls are made is what lets them queue up together behind
        // the held call.
        held.release();
        for (List<JSONObject> answer : answers) {
            assertTrue(ModuleHost.firstAnswer(answer).has("path"));
        }
    }

    @Test
    public void getBase64GivesTheFileBytes() throws Exception {
        String base64 = answer("getBase64", new JSONObject().put("path", png)).getString("base64");
        // The decoded answer must equal the file's bytes exactly, so the file is encoded as it is
        // rather than decoded and compressed again.
        assertArrayEquals(Files.readAllBytes(new File(png).toPath()), Base64.decode(base64, Base64.DEFAULT));
    }
}
