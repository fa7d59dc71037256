package com.dorrobex.imagetools;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.Map;

import org.json.JSONObject;

public class MouleUtil {

    /** Answers the page with the map as JSON; the map is copied, so the caller may clear it after. */
    public static void successResult(UZModuleContext context, Map<String, Object> map) {
        // true here, unlike the float view's answers, so the callback is used for one answer only.
        context.success(new JSONObject(map), true);
    }
}
