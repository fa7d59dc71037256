/*
 * Shows one Button as a floating system overlay, configured through static fields that the caller
 * sets before starting the service. activity supplies the window manager and the view context, and
 * parameter supplies the rect, text, background and move options and receives every event.
 * onCreate builds the window layout. Each start command re-reads rect and styles, adds the view on
 * the first show (sending "open") and updates it after that. When moving is allowed, touches drag
 * the window and report "move" with coordinates; taps report "click". onDestroy removes the view
 * and clears the static isStarted flag.
 */
package com.dorrobex.floatview;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.Button;

import com.dorrobex.floatview.Utils.MouleUtil;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FloatingViewService extends Service implements View.OnClickListener{

    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private Button button;

    /**
     * Read from the "move" option on each start; the touch listener checks it on every event.
     */
    private boolean canMove = true;

    /**
     * True from the first addView until onDestroy, and it decides whether a start adds the view or
     * updates it. Being static, it outlives the service object.
     */
    public static boolean isStarted;
    public static UZModuleContext parameter;
    public static Activity activity;

    @Override
    public void onCreate() {
        super.onCreate();
        // activity and parameter are static and must be set before the service starts; if either
        // is null, onCreate or onStartCommand throws.
        windowManager = (WindowManager) activity.getSystemService(WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();
        // From Android O on, overlays must use TYPE_APPLICATION_OVERLAY, and older versions use
        // TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        // The window takes no key focus, and touches outside it pass to the windows behind.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        // These sizes are placeholders; refreshLayoutParams overwrites them before the view is
        // shown.
        layoutParams.width = 500;
        layoutParams.height = 100;
        layoutParams.x = 0;
        layoutParams.y = 0;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The rect is applied before showing, so addView or updateViewLayout gets the new position
        // and size.
        refreshLayoutParams();
        showFloatingWindow();
        return super.onStartCommand(intent, flags, startId);
    }

    private void refreshLayoutParams(){
        // Without rect the window is 50x50 at 0,0; inside rect a missing w or h becomes 50 and a
        // missing x or y becomes 0.
        int x=0,y=0,w=50,h=50;
        JSONObject rect = parameter.optJSONObject("rect");
        if (rect!=null){
            x=rect.optInt("x");
            y=rect.optInt("y");
            w=rect.optInt("w",50);
            h=rect.optInt("h",50);
        }
        layoutParams.width = w;
        layoutParams.height = h;
        layoutParams.x = x;
        layoutParams.y = y;
    }

    private void showFloatingWindow() {
        JSONObject text = parameter.optJSONObject("text");
        JSONObject background = parameter.optJSONObject("background");
        canMove = parameter.optBoolean("move",true);

        // While the view is attached the same button is kept, so updateViewLayout targets the view
        // already in the window.
        if (button == null || !isStarted){
            button = new Button(activity);
        }
        if (text!=null){
            button.setText(text.optString("content",""));
            button.setTextColor(UZUtility.parseCssColor(text.optString("color","#000000")));
            button.setTextSize(text.optInt("size",14));
            // A leftMargin of -1 keeps the current left padding; any other value becomes the left
            // padding, not a margin.
            int leftMargin = text.optInt("leftMargin",-1);
            button.setPadding(leftMargin==-1?button.getPaddingLeft():leftMargin,button.getPaddingTop(),button.getPaddingRight(),button.getPaddingBottom());
        }

        // White is the default; background.color overrides it, and a loaded image replaces both.
        button.setBackgroundColor(Color.WHITE);
        if (background!=null){
            button.setBackgroundColor(UZUtility.parseCssColor(background.optString("color","#ffffff")));
            Bitmap bitmap = UZUtility.getLocalImage(parameter.makeRealPath(background.optString("image")));
            if (bitmap!=null) button.setBackground(new BitmapDrawable(bitmap));
        }

        if (!isStarted){
            windowManager.addView(button, layoutParams);
            isStarted = true;
            callBack("open",-1,-1);
        }else{
            windowManager.updateViewLayout(button, layoutParams);
        }

        // A new touch listener is set on each start, which resets the drag state.
        button.setOnTouchListener(new FloatingOnTouchListener());
        button.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        callBack("click",-1,-1);
    }

    private class FloatingOnTouchListener implements View.OnTouchListener {
        /**
         * x and y hold the last raw position for the move delta; downX and downY hold the press
         * point for the slop test.
         */
        private int x;
        private int y;
        private int downX;
        private int downY;
        private boolean dragged;

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Returning false leaves the event for the click listener, so taps still report click;
            // only the release that ends a drag is kept from it.
            if (!canMove) return false;
            switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                x = (int) motionEvent.getRawX();
                y = (int) motionEvent.getRawY();
                downX = x;
                downY = y;
                dragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                int nowX = (int) motionEvent.getRawX();
                int nowY = (int) motionEvent.getRawY();
                int movedX = nowX - x;
                int movedY = nowY - y;
                // Past the touch slop the press is a drag, and its release is no click.
                int slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
                dragged |= Math.abs(nowX - downX) > slop || Math.abs(nowY - downY) > slop;
                x = nowX;
                y = nowY;
                // The window moves by the finger's delta: a last x of 100 and a new x of 112 move
                // it 12 pixels right.
                layoutParams.x = layoutParams.x + movedX;
                layoutParams.y = layoutParams.y + movedY;
                // 更新悬浮球控件位置
                windowManager.updateViewLayout(view, layoutParams);
                // Every move event is reported, including small ones still inside the slop.
                callBack("move",layoutParams.x,layoutParams.y);
                break;
            case MotionEvent.ACTION_UP:
                if (dragged) {
                    view.setPressed(false);
                    return true;
                }
                break;
            default:
                break;
            }
            return false;
        }
    }

    private void callBack(String action, int x,int y){
        HashMap<String, Object> result = new HashMap<>();
        result.put("action",action);
        // -1 lets open and click omit the location; a window dragged to a negative x or y also
        // reports its move without a location.
        if (x>=0 && y>=0){
            JSONObject location = new JSONObject();
            try {
                location.put("x", x);
                location.put("y", y);
                result.put("location", location);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        MouleUtil.success(parameter,result,true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing isStarted makes the next start create a new button and add it again.
        isStarted = false;
        windowManager.removeView(button);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
