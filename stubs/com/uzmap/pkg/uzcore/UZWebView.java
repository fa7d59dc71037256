// Stand-in for the host engine's web view (the host is not rebuilt): made over an Activity, it
// hands that Activity and the page's widget information to the modules made on it.
package com.uzmap.pkg.uzcore;

import android.app.Activity;

import com.uzmap.pkg.uzcore.uzmodule.WidgetInfo;

public class UZWebView {

    private final Activity activity;
    private final WidgetInfo widgetInfo;

    public UZWebView(Activity activity) {
        this.activity = activity;
        this.widgetInfo = new WidgetInfo(activity.getFilesDir().getPath());
    }

    public Activity getActivity() {
        return activity;
    }

    public WidgetInfo getWidgetInfo() {
        return widgetInfo;
    }
}
