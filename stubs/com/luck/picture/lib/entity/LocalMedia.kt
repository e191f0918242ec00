// Stand-in for PictureSelector's LocalMedia (see com.luck.picture.lib.PictureSelector): the picked file.
package com.luck.picture.lib.entity

class LocalMedia(val path: String) {
    val isCompressed = false
    val compressPath: String? = null
    val isCut = false
    val cutPath: String? = null
}
