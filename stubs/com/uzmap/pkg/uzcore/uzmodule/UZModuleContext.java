// Stand-in for the host engine's call context (the host is not rebuilt): the JSON parameters of
// one call from the page, and the page's callback that the module answers through.
package com.uzmap.pkg.uzcore.uzmodule;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzkit.UZUtility;

import org.json.JSONException;
import org.json.JSONObject;

public class UZModuleContext extends JSONObject {

    public interface Callback {
        void onResult(JSONObject json);
    }

    private final UZWebView webView;
    private Callback callback;

    public UZModuleContext(String params, UZWebView webView, Callback callback) throws JSONException {
        super(params);
        this.webView = webView;
        this.callback = callback;
    }

    /** Hands json to the page's callback; with delete the callback is gone after this answer. */
    public synchronized void success(JSONObject json, boolean delete) {
        if (callback != null) {
            callback.onResult(json);
        }
        if (delete) {
            callback = null;
        }
    }

    public String makeRealPath(String path) {
        return UZUtility.makeRealPath(path, webView.getWidgetInfo());
    }
}
