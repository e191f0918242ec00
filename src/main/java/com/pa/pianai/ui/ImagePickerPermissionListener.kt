/*
 * Permission callback for the avatar flow: success opens the image picker through ui, and failure
 * tells the user that the avatar cannot be set.
 */
package com.pa.pianai.ui

import android.widget.Toast

import com.pa.pianai.app.activity.RegisterActivity
import com.yanzhenjie.permission.PermissionListener

import org.jetbrains.anko.AnkoContext

class ImagePickerPermissionListener(
        private val activity: RegisterActivity,
        private val permissions: List<String>,
        private val ui: RegisterActivityUI,
        private val context: AnkoContext<RegisterActivity>

) : PermissionListener {
    override fun onSucceed(requestCode: Int, grantPermissions: MutableList<String>) {
        if (requestCode == activity.PERMISSION_AVATAR_REQUEST) {
            // The picker opens only when the request code is the avatar one and every permission
            // in permissions was granted; partial grants or other codes do nothing.
            if (grantPermissions.containsAll(permissions)) {
                // ...全部权限都已获得,显示图片选择器...
                with(ui) { context.showImagePicker() }
            }
        }
        return
    }

    override fun onFailed(requestCode: Int, deniedPermissions: MutableList<String>) {
        // This toast is shown for any request code, not only the avatar request.
        Toast.makeText(activity, "相关权限被禁止,无法设置头像", Toast.LENGTH_SHORT).show()
        return
    }
}
