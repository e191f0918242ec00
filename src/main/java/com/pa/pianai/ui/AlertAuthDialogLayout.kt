package com.pa.pianai.ui

import android.graphics.Color
import android.view.Gravity
import android.view.ViewManager
import android.widget.LinearLayout
import com.jakewharton.rxbinding2.internal.VoidToUnit
import com.jakewharton.rxbinding2.view.RxView
import com.pa.pianai.R
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.gray
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.opaque
import org.jetbrains.anko.space
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.wrapContent

/**
 * Builds the dialog body: an icon, two text lines, then a row holding two buttons.
 */
internal class AlertAuthDialogLayout(
    private val parent: AlertAuthDialogBuilder
) : (ViewManager) -> Unit {

    override fun invoke(ui: ViewManager) {
        with(ui) {
            verticalLayout {
                gravity = Gravity.CENTER_HORIZONTAL
                verticalPadding = dip(10)
                backgroundResource = R.drawable.bg_moment_dialog

                val imageView = imageView(R.mipmap.ic_charge_vip_1)
                imageView.layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent).apply {
                    topMargin = dip(30)
                }

                val textView = textView {
                    text = "您尚未完成认证任务"
                    textSize = 16f
                    textColor = Color.BLACK
                }
                textView.layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent).apply {
                    topMargin = dip(5)
                }
                val tipTextView = textView {
                    text = "完成认证任务无限制浏览用户动态!"
                    textSize = 16f
                    textColor = Color.BLACK
                }
                tipTextView.layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent).apply {
                    topMargin = dip(5)
                }

                linearLayout {

                    // Three zero-width spaces of equal weight share the row's spare width, so both
                    // buttons keep their natural size with equal gaps on either side.
                    space().layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent).apply {
                        // Width must be 0 so that weight alone sets the space's width.
                        width = 0
                        weight = 1.0f
                    }
                    textView {
                        gravity = Gravity.CENTER
                        text = "我再想想"
                        textSize = 14f
                        // Anko gray puts 170 in each RGB channel and opaque adds full alpha,
                        // giving 0xFFAAAAAA.
                        textColor = 170.gray.opaque
                        verticalPadding = dip(10)
                        horizontalPadding = dip(25)
                        backgroundResource = R.drawable.btn_register_white
                        // Qualified so that it does not resolve to the view's own parent
                        RxView.clicks(this).map(VoidToUnit).throttleFirst(1, TimeUnit.SECONDS).subscribe {
                            // throttleFirst lets only the first click in each one-second window
                            // through, so a double tap cancels once; a null element makes the
                            // click do nothing.
                            this@AlertAuthDialogLayout.parent.dialog.element?.cancel()
                        }
                    }.layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent)

                    space().layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent).apply {
                        width = 0
                        weight = 1.0f
                    }

                    textView {
                        gravity = Gravity.CENTER
                        text = "立即认证"
                        textSize = 14f
                        textColor = Color.WHITE
                        verticalPadding = dip(10)
                        horizontalPadding = dip(25)
                        backgroundResource = R.drawable.btn_register_bg_solid
                        // Same one-second throttle as the other button, so repeated taps act once.
                        RxView.clicks(this).map(VoidToUnit).throttleFirst(1, TimeUnit.SECONDS).subscribe {
                            // This button only cancels the dialog, just like the one beside it.
                            this@AlertAuthDialogLayout.parent.dialog.element?.cancel()
                        }
                    }.layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent)

                    space().layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent).apply {
                        width = 0
                        weight = 1.0f
                    }
                }.layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent).apply {
                    // The row spans the full width so the weighted spaces have spare width to
                    // divide.
                    topMargin = dip(15)
                }
            }
        }
    }
}
