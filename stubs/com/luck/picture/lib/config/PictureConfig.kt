// Stand-in for PictureSelector's PictureConfig (see com.luck.picture.lib.PictureSelector).
package com.luck.picture.lib.config

object PictureConfig {
    const val SINGLE = 1
    const val CHOOSE_REQUEST = 188
}
