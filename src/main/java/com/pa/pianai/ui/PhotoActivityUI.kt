/*
 * Builds the full-screen photo viewer for PhotoActivity. It is a black vertical column, topped by
 * a status-bar spacer on KitKat and newer. Below sits a weighted area holding a zoomable
 * BigImageView that loads the activity's photoUri with a pie progress indicator. A back arrow is
 * overlaid at its top-left, and its clicks are throttled before finishing the activity.
 */
package com.pa.pianai.ui

import android.graphics.Color
import android.os.Build
import android.widget.TextView
import com.github.piasy.biv.indicator.progresspie.ProgressPieIndicator
import com.github.piasy.biv.view.BigImageView
import com.jakewharton.rxbinding2.internal.VoidToUnit
import com.jakewharton.rxbinding2.view.RxView
import com.pa.pianai.R
import com.pa.pianai.app.activity.PhotoActivity
import com.pa.pianai.utils.DimenUtils
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.view

class PhotoActivityUI : AnkoComponent<PhotoActivity> {
    private var _indexView: TextView? = null
    /**
     * Create view.
     */
    override fun createView(ui: AnkoContext<PhotoActivity>) = with(ui) {
        verticalLayout {
            backgroundColor = Color.BLACK
            // Earlier versions get no spacer, so the viewer starts at the top.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                view().lparams {
                    width = matchParent
                    height = DimenUtils.statusBarHeight
                }
            }
            relativeLayout {
                ankoView({ BigImageView(it) }, theme = 0) {
                    showImage(owner.photoUri)
                    setProgressIndicator(ProgressPieIndicator())
                }.lparams {
                    width = matchParent
                    height = matchParent
                }
                // Declared after the image so the RelativeLayout draws it on top.
                imageView {
                    setPadding(dip(3), dip(3), dip(3), dip(3))
                    setImageResource(R.mipmap.ic_arrow_left)
                    // throttleFirst passes the first click and drops others within the next
                    // second, so rapid taps call finish once.
                    RxView.clicks(this).map(VoidToUnit)
                            .throttleFirst(1L, TimeUnit.SECONDS)
                            .subscribe { owner.finish() }
                }.lparams {
                    topMargin = dip(15)
                    leftMargin = dip(15)
                }
            }.lparams {
                width = matchParent
                // Zero height with weight 1 lets this area take all height left after the spacer.
                height = 0
                weight = 1f
            }
        }
    }
}
