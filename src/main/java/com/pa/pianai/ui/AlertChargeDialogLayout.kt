/*
 * Builds the body of the charge prompt dialog: a message taken from builder.content, a thin gray
 * divider, and a row of two equally wide buttons split by a vertical divider. Views attach to the
 * ViewManager passed to invoke. Each button's clicks are throttled to at most one per second and
 * handed to a consumer that receives this layout. The consumer reaches the builder's dialog and
 * context through the layout.
 */
package com.pa.pianai.ui

import android.graphics.Color
import android.view.Gravity
import android.view.ViewManager
import android.widget.LinearLayout
import com.jakewharton.rxbinding2.internal.VoidToUnit
import com.jakewharton.rxbinding2.view.RxView
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.dip
import org.jetbrains.anko.gray
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.opaque
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent

/**
 * Keeps the builder so that consumers given this instance can read its content, dialog reference
 * and context.
 */
internal class AlertChargeDialogLayout(
    val builder: AlertChargeDialogBuilder
) : (ViewManager) -> Unit {
    override fun invoke(ui: ViewManager) {
        // run makes the ViewManager the receiver, so the verticalLayout below is added to it.
        ui.run {
            verticalLayout {
                textView {
                    gravity = Gravity.CENTER
                    text = builder.content
                    textSize = 16f
                    textColor = Color.BLACK
                    verticalPadding = dip(20)
                }.layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)

                // This is a full-width horizontal rule whose height is 1 raw pixel, not 1 dip.
                view {
                    backgroundColor = 170.gray.opaque
                }.layoutParams =
                    LinearLayout.LayoutParams(matchParent, 1)

                linearLayout {

                    textView {
                        gravity = Gravity.CENTER
                        text = "舍不得"
                        textSize = 14f
                        textColor = 170.gray.opaque
                        verticalPadding = dip(10)
                        // The first tap passes through, and any further taps within the next
                        // second are dropped. The consumer receives this layout rather than the
                        // dialog itself.
                        RxView.clicks(this)
                            .map(VoidToUnit)
                            .throttleFirst(1, TimeUnit.SECONDS)
                            .subscribe(AlertChargeDialogCancelClick<Unit>(this@AlertChargeDialogLayout))
                    }.layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent).apply {
                        // Both buttons have zero width and weight 1, so they split the width left
                        // after the 1-pixel divider evenly. For example, a 301-pixel row gives
                        // each button 150 pixels.
                        width = 0
                        weight = 1.0f
                    }

                    view {
                        backgroundColor = 170.gray.opaque
                    }.layoutParams =
                        LinearLayout.LayoutParams(wrapContent, wrapContent).apply {
                            // This is a 1-pixel-wide divider as tall as the button row.
                            width = 1
                            height = matchParent
                        }

                    textView {
                        gravity = Gravity.CENTER
                        text = "去充值"
                        textSize = 14f
                        // opaque adds full alpha to 0x3f51b5, giving 0xFF3F51B5.
                        textColor = 0x3f51b5.opaque
                        verticalPadding = dip(10)
                        // The consumer closes the dialog and then starts ChargeActivity.
                        RxView.clicks(this)
                            .map(VoidToUnit)
                            .throttleFirst(1, TimeUnit.SECONDS)
                            .subscribe(ChargeDialogChargeClick<Unit>(this@AlertChargeDialogLayout))
                    }.layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent).apply {
                        width = 0
                        weight = 1.0f
                    }
                }
            }
        }
    }
}
