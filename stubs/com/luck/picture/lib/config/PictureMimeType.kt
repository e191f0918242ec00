// Stand-in for PictureSelector's PictureMimeType (see com.luck.picture.lib.PictureSelector).
package com.luck.picture.lib.config

object PictureMimeType {
    @JvmStatic
    fun ofImage() = 1

    @JvmStatic
    fun ofVideo() = 2
}
