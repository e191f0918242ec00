/*
 * Builds the app's launch screen in code with Anko: a relative layout holding a single image that
 * fills it and is center-cropped. createView both stores the root in rootLayout and returns it.
 */
package com.pa.pianai.ui

import android.view.View
import android.widget.ImageView
import com.pa.pianai.R
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout

class LaunchActivityUI: AnkoComponent<Any> {
    /**
     * Set only inside createView, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var rootLayout: View

    override fun createView(ui: AnkoContext<Any>): View = with(ui) {
        rootLayout = relativeLayout {

            imageView {
                scaleType = ImageView.ScaleType.CENTER_CROP
                imageResource = R.mipmap.img_launch
            }.lparams {
                width = matchParent
                height = matchParent
            }
        }
        rootLayout
    }

}
