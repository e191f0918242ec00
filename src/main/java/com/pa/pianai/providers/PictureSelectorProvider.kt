package com.pa.pianai.providers

import android.support.v4.content.FileProvider

/**
 * Empty subclass so it can be declared in the manifest separately from other FileProvider entries.
 */
class PictureSelectorProvider : FileProvider() {
}
