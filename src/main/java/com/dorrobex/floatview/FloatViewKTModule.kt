/*
 * Exposes script-callable methods (the jsmethod_ prefix) that check the overlay permission, open
 * its system settings page, and start or stop FloatingViewService to show or remove a floating
 * window. Adding a window hands the current Activity and the call context to the service through
 * its companion fields before starting it. The permission test is the checkPermission inherited
 * from PermissionKTModule.
 */
package com.dorrobex.floatview

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.dorrobex.floatview.Utils.MouleUtil
import com.uzmap.pkg.uzcore.UZWebView
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext

class FloatViewKTModule(webView: UZWebView) : PermissionKTModule(webView) {

    fun jsmethod_test(uzModuleContext: UZModuleContext) {
        MouleUtil.success(uzModuleContext)
    }

    fun jsmethod_addFloadWindow(uzModuleContext: UZModuleContext?) {
        // Without the overlay permission adding the window throws, so the call is refused.
        if (!checkPermission(context())) {
            // Replies with permission false and returns before any service state is touched.
            MouleUtil.success(uzModuleContext, hashMapOf<String, Any>("permission" to false), false)
            return
        }
        // context() must be an Activity here, or the cast throws.
        val activity = context() as Activity
        FloatingViewService.activity = activity
        // Both fields are set before startService so the service finds them once it runs; no reply
        // is sent from this method.
        FloatingViewService.parameter = uzModuleContext
        val intent = Intent(context(), FloatingViewService::class.java)
        context().startService(intent)
    }

    fun jsmethod_removeFloadWindow(uzModuleContext: UZModuleContext?) {
        val intent = Intent(context(), FloatingViewService::class.java)
        context().stopService(intent)
        // Success is reported whether or not the service was running.
        MouleUtil.success(uzModuleContext)
    }

    fun jsmethod_checkFloadPermission(uzModuleContext: UZModuleContext?) {
        val map = HashMap<String, Any>()
        map["permission"] = checkPermission(context())
        MouleUtil.success(uzModuleContext, map, true)
    }

    fun jsmethod_openFloadSetting(uzModuleContext: UZModuleContext?) {
        val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
        // The package URI opens the overlay settings page for this app rather than the general
        // list.
        intent.data = Uri.parse("package:" + context().packageName)
        startActivity(intent)
    }
}
