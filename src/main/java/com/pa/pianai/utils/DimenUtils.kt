/*
 * Reports the status bar height in pixels, computed once, and if AppUtils.context is null on first
 * access, 0 is cached for good.
 */
package com.pa.pianai.utils

import android.content.Context
import org.jetbrains.anko.dip

object DimenUtils {
    internal val _context: Context? get() = AppUtils.context

    val statusBarHeight: Int by lazy {
        _context?.run {
            val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
            if (resourceId > 0) {
                resources.getDimensionPixelSize(resourceId)
            } else dip(15)
        } ?: 0
    }
}
