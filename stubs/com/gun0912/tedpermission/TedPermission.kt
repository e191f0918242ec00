// Stand-in for TedPermission 1.x (com.gun0912.tedpermission; not served by any registry): checks
// the permissions with ContextCompat; missing ones are requested from the Activity with
// ActivityCompat.requestPermissions, and the outcome is read again when that Activity resumes
// after the system dialog. Denied permissions show the denied message with a way to settings.
package com.gun0912.tedpermission

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import java.util.ArrayList

class TedPermission(private val context: Context) {
    private var listener: PermissionListener? = null
    private var permissions: Array<out String> = arrayOf()
    private var deniedMessage: String? = null

    fun setPermissionListener(listener: PermissionListener): TedPermission {
        this.listener = listener
        return this
    }

    fun setPermissions(vararg permissions: String): TedPermission {
        this.permissions = permissions
        return this
    }

    fun setDeniedMessage(deniedMessage: String): TedPermission {
        this.deniedMessage = deniedMessage
        return this
    }

    fun check() {
        val missing = missing()
        if (missing.isEmpty()) {
            listener?.onPermissionGranted()
            return
        }
        val activity = findActivity(context)
        // With no Activity behind the context, or a finishing one, this stub reports every missing
        // permission as denied at once. TedPermission itself makes the request from its own
        // activity, so it also works from a context that is not an Activity.
        if (activity == null || activity.isFinishing) {
            report(null)
            return
        }
        // The system dialog pauses the activity; when it resumes, the answer is in.
        val application = activity.application
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            private var paused = false

            override fun onActivityPaused(a: Activity) {
                if (a === activity) paused = true
            }

            override fun onActivityResumed(a: Activity) {
                if (a !== activity || !paused) return
                application.unregisterActivityLifecycleCallbacks(this)
                report(activity)
            }

            override fun onActivityDestroyed(a: Activity) {
                if (a === activity) application.unregisterActivityLifecycleCallbacks(this)
            }

            override fun onActivityCreated(a: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, outState: Bundle) {}
        })
        ActivityCompat.requestPermissions(activity, missing.toTypedArray(), REQUEST_CODE)
    }

    private fun missing(): ArrayList<String> {
        val missing = ArrayList<String>()
        permissions.filterTo(missing) {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }
        return missing
    }

    private fun report(activity: Activity?) {
        val denied = missing()
        if (denied.isEmpty()) {
            listener?.onPermissionGranted()
            return
        }
        val message = deniedMessage
        if (activity != null && message != null && !activity.isFinishing) {
            AlertDialog.Builder(activity)
                    .setMessage(message)
                    .setNegativeButton("关闭", null)
                    .setPositiveButton("设置") { _, _ ->
                        activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.packageName, null)))
                    }
                    .show()
        }
        listener?.onPermissionDenied(denied)
    }

    private fun findActivity(context: Context): Activity? {
        var c: Context? = context
        while (c is ContextWrapper) {
            if (c is Activity) return c
            c = c.baseContext
        }
        return null
    }

    private companion object {
        const val REQUEST_CODE = 0x7ED
    }
}
