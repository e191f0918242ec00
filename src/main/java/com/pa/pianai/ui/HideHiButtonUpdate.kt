/*
 * Sets a view's LinearLayout weight and alpha to the same animated value, shrinking and fading it
 * together; views with other layout params are ignored.
 */
package com.pa.pianai.ui

import android.view.View
import android.widget.LinearLayout
import com.github.florent37.viewanimator.AnimationListener

internal object HideHiButtonUpdate : AnimationListener.Update<View> {
    override fun update(view: View, value: Float) {
        (view.layoutParams as? LinearLayout.LayoutParams)?.apply {
            weight = value
            view.layoutParams = this
            view.alpha = value
        }
    }
}
