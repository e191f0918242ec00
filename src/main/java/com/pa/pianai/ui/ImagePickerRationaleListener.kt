/*
 * Rationale callback that shows AndPermission's stock rationale dialog on the activity, passing
 * along the Rationale so the pending request can continue or stop.
 */
package com.pa.pianai.ui

import com.pa.pianai.app.activity.RegisterActivity
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.Rationale
import com.yanzhenjie.permission.RationaleListener

class ImagePickerRationaleListener(
        private val activity: RegisterActivity
) : RationaleListener {
    override fun showRequestPermissionRationale(requestCode: Int, rationale: Rationale?) {
        AndPermission.rationaleDialog(activity, rationale).show()
        return
    }
}
