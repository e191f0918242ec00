/*
 * Supplies a new opaque light-gray ColorDrawable on each call, used by MomentItemDecoration as its
 * lazy divider initializer.
 */
package com.pa.pianai.ui

import android.graphics.drawable.ColorDrawable
import org.jetbrains.anko.gray
import org.jetbrains.anko.opaque

object DividerColorProvider : () -> ColorDrawable {
    override fun invoke(): ColorDrawable =
            ColorDrawable(236.gray.opaque)
}
