// Stand-in for the host engine's module base class (the host is not rebuilt): the host makes a
// module over its web view, calls its jsmethod_ methods for the page and onClean when the page goes.
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;
import android.content.Intent;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzkit.UZUtility;

public class UZModule {

    private final UZWebView webView;

    public UZModule(UZWebView webView) {
        this.webView = webView;
    }

    public Context context() {
        return webView.getActivity();
    }

    public WidgetInfo getWidgetInfo() {
        return webView.getWidgetInfo();
    }

    public String makeRealPath(String path) {
        return UZUtility.makeRealPath(path, getWidgetInfo());
    }

    public void startActivity(Intent intent) {
        context().startActivity(intent);
    }

    protected void onClean() {
    }
}
