/*
 * Checks the floating-button module by calling it through ModuleHost and reading what it added to
 * the shadow WindowManager. Touches go straight to the button through dispatchTouchEvent, and the
 * main looper is idled so posted answers arrive. Answers to addFloadWindow keep coming on that
 * call's list as open, click and move actions. tearDown removes the window each time, so no button
 * or started service carries into the next test.
 */
package com.dorrobex.floatview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.dorrobex.ModuleHost;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FloatViewKTModuleTest {

    private final ModuleHost host = new ModuleHost();
    private WindowManager windowManager;

    @Before
    public void setUp() {
        host.start();
        // views() reads the added views through this manager's shadow.
        windowManager = (WindowManager) host.activity.getSystemService(Context.WINDOW_SERVICE);
    }

    @After
    public void tearDown() throws Exception {
        host.call("FloatViewKTModule", "removeFloadWindow", "{}");
    }

    private List<JSONObject> call(String method, String json) throws Exception {
        return host.call("FloatViewKTModule", method, json);
    }

    /** The views the service added over other apps, the Activity's own window left out. */
    private List<View> views() {
        List<View> views = new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews());
        // Only the float button is a Button; the Activity's own window view is not, so it is
        // dropped.
        views.removeIf(view -> !(view instanceof Button));
        return views;
    }

    private void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Each event gets the same down time and event time and no meta state; the coordinates are
        // relative to the button.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Presses the button at 5,5, drags it 30 right and 40 down and lets go. */
    private void drag(View button) {
        touch(button, MotionEvent.ACTION_DOWN, 5, 5);
        touch(button, MotionEvent.ACTION_MOVE, 35, 45);
        touch(button, MotionEvent.ACTION_UP, 35, 45);
        // Idling lets answers the module posted reach the list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void testAnswersStatus() throws Exception {
        assertTrue(call("test", "{}").get(0).getBoolean("status"));
    }

    @Test
    public void checkFloadPermissionOnEachPath() throws Exception {
        // Set again here, so this test doesn't rest on start().
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(call("checkFloadPermission", "{}").get(0).getBoolean("permission"));
        ShadowSettings.setCanDrawOverlays(false);
        assertFalse(call("checkFloadPermission", "{}").get(0).getBoolean("permission"));
        // Without the permission, addFloadWindow answers status false and adds no view.
        assertFalse(call("addFloadWindow", "{}").get(0).getBoolean("status"));
        assertTrue(views().isEmpty());

        // Flyme is asked through AppOps, which allows it here, whatever the overlay setting says.
        ShadowBuild.setManufacturer("Meizu");
        // RomUtils reads Build.MANUFACTURER on each call, so changing it through ShadowBuild
        // switches the check at once.
        assertTrue(call("checkFloadPermission", "{}").get(0).getBoolean("permission"));
    }

    @Test
    public void addFloadWindowShowsTheButtonThenUpdatesIt() throws Exception {
        // rect maps to the layout x, y, width and height, and the three-digit color is expected to
        // read as white.
        List<JSONObject> events = call("addFloadWindow", "{\"rect\":{\"x\":10,\"y\":20,\"w\":120,\"h\":60},"
                + "\"text\":{\"content\":\"Go\",\"color\":\"#fff\"},\"background\":{\"color\":\"#3366cc\"}}");
        assertEquals("open", events.get(0).getString("action"));
        assertEquals(1, views().size());
        Button button = (Button) views().get(0);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) button.getLayoutParams();
        assertEquals(List.of(10, 20, 120, 60), List.of(params.x, params.y, params.width, params.height));
        assertEquals("Go", button.getText().toString());
        assertEquals(Color.WHITE, button.getCurrentTextColor());
        assertEquals(Color.parseColor("#3366cc"), ((ColorDrawable) button.getBackground()).getColor());

        // A second add while the button is shown sends no new answer and reuses the same button.
        List<JSONObject> second = call("addFloadWindow", "{\"text\":{\"content\":\"Again\"}}");
        assertTrue(second.isEmpty());
        assertEquals(1, views().size());
        assertEquals(button, views().get(0));
        assertEquals("Again", button.getText().toString());
        // params was read before the second add and now holds 0, 0, 50, 50, so the module updates
        // that same LayoutParams object and an omitted rect means these defaults.
        assertEquals(List.of(0, 0, 50, 50), List.of(params.x, params.y, params.width, params.height));
    }

    @Test
    public void tapClicksAndDragMoves() throws Exception {
        List<JSONObject> events = call("addFloadWindow", "{\"rect\":{\"x\":10,\"y\":20,\"w\":120,\"h\":60}}");
        View button = views().get(0);
        touch(button, MotionEvent.ACTION_DOWN, 5, 5);
        // A down and an up at one point, with no move between them, count as a click.
        touch(button, MotionEvent.ACTION_UP, 5, 5);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("click", events.get(events.size() - 1).getString("action"));

        drag(button);
        JSONObject move = events.get(events.size() - 1);
        assertEquals("move", move.getString("action"));
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) button.getLayoutParams();
        // The start 10, 20 plus the drag's 30, 40 gives 40, 60, and the move answer reports the
        // same location.
        assertEquals(List.of(40, 60), List.of(params.x, params.y));
        assertEquals(40, move.getJSONObject("location").getInt("x"));
        assertEquals(60, move.getJSONObject("location").getInt("y"));
    }

    @Test
    public void moveFalseKeepsTheButtonInPlace() throws Exception {
        List<JSONObject> events = call("addFloadWindow", "{\"move\":false}");
        View button = views().get(0);
        drag(button);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) button.getLayoutParams();
        // With move false the button stays at the default 0, 0 after the drag.
        assertEquals(List.of(0, 0), List.of(params.x, params.y));
        // No move is sent, and a button that stays put takes the release as a click.
        assertEquals(List.of("open", "click"), List.of(events.get(0).getString("action"), events.get(1).getString("action")));
        assertEquals(2, events.size());
    }

    @Test
    public void removeFloadWindowStopsTheServiceAndRemovesTheButton() throws Exception {
        call("addFloadWindow", "{}");
        assertTrue(call("removeFloadWindow", "{}").get(0).getBoolean("status"));
        assertTrue(views().isEmpty());
        // isStarted is a static flag read from the service class; the host destroys the service
        // once the module stops it.
        assertFalse(FloatingViewService.isStarted);
    }

    @Test
    public void openFloadSettingOpensTheOverlayPermissionScreen() throws Exception {
        call("openFloadSetting", "{}");
        Intent intent = host.openedActivities.get(0);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.getAction());
        // The host only records started activities, so the Intent itself is checked: its action
        // and a package: URI for this app.
        assertEquals("package:" + host.activity.getPackageName(), intent.getDataString());
    }
}
