package com.dorrobex.floatview.Utils;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the page; the callback is kept, as the service answers open, click and move through one
 * context.
 */
public class MouleUtil {

    public static void success(UZModuleContext context) {
        success(context, null, true);
    }

    public static void success(UZModuleContext context, Map<String, Object> map, boolean status) {
        // A null map gives a result holding only status.
        JSONObject result = map == null ? new JSONObject() : new JSONObject(map);
        try {
            // status is written last, so it replaces any "status" key in the map.
            result.put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // false keeps the callback for later answers.
        context.success(result, false);
    }
}
