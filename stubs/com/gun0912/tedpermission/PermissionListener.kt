// Stand-in for TedPermission 1.x (com.gun0912.tedpermission; not served by any registry): the
// callback TedPermission.check() reports to.
package com.gun0912.tedpermission

import java.util.ArrayList

interface PermissionListener {
    fun onPermissionGranted()

    fun onPermissionDenied(deniedPermissions: ArrayList<String>?)
}
