/*
 * Decides whether the app may draw overlay windows, choosing a check by platform level. Below
 * KITKAT it always answers true. From KITKAT up to M, only ROMs matched by RomUtils are checked
 * through AppOpsManager, and the rest answer true. From M on, highVersionPermissionCheck is used.
 * Both helpers reach platform methods by reflection and turn any exception into false.
 */
package com.dorrobex.floatview

import android.app.AppOpsManager
import android.content.Context
import android.os.Binder
import android.os.Build
import android.provider.Settings
import com.dorrobex.floatview.Utils.RomUtils
import com.uzmap.pkg.uzcore.UZWebView
import com.uzmap.pkg.uzcore.uzmodule.UZModule

open class PermissionKTModule(webView: UZWebView) : UZModule(webView) {

    protected open fun checkPermission(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { //4.4 以下版本
            return true
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { //4.4-6.0之间的

            //部分 ROM 通过 AppOpsManager 检测
            if (RomUtils.isMiui() || RomUtils.isFlyme() || RomUtils.isEmui() || RomUtils.is360()) {
                // Op code 24 is passed straight to checkOp.
                return opPermissionCheck(context, 24)
            }

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return highVersionPermissionCheck(context)
        }
        // Reached only for KITKAT up to M on ROMs not matched above, which are treated as granted.
        return true
    }

    /**
     * 适配 Android 6.0 以上版本的权限检测
     */
    open fun highVersionPermissionCheck(context: Context): Boolean {
        //魅族需要单独判断
        return if (RomUtils.isFlyme()) {
            // Flyme takes the app-ops path even on M and later.
            opPermissionCheck(context, 24)
        } else try {
            //Android6.0检测权限
            val method = Settings::class.java.getDeclaredMethod("canDrawOverlays", Context::class.java)
            method.invoke(null, context) as Boolean
        } catch (e: Exception) {
            e.printStackTrace()
            // A failed lookup or call counts as not granted.
            false
        }

    }


    /**
     * 根据AppOpsManager 检测权限
     */
    open fun opPermissionCheck(context: Context, op: Int): Boolean {
        try {
            val aom = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            // Looks up the checkOp(int, int, String) overload by reflection.
            val method = AppOpsManager::class.java.getDeclaredMethod("checkOp", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, String::class.java)
            val result = method.invoke(aom, op, Binder.getCallingUid(), context.packageName) as Int
            // Only MODE_ALLOWED counts as granted; any other mode returns false.
            return result == AppOpsManager.MODE_ALLOWED

        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Reached only when the reflective call threw.
        return false
    }
}
