/*
 * Builds the charge dialog's view tree when invoked with a ViewManager: a centered message taken
 * from builder.content, a one-pixel horizontal divider, then a row of two equal-width text buttons
 * split by a vertical divider. Each button's clicks are throttled to one per second and sent to
 * ChargeDialogCancelClick or ChargeDialogRechargeClick. Both handlers receive this layout so they
 * can reach the builder's dialog and context.
 */
package com.pa.pianai.ui

import android.graphics.Color
import android.view.Gravity
import android.view.ViewManager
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

/**
 * Implementing (ViewManager) -> Unit lets this object be passed wherever a view-building function
 * is expected; the builder must supply content, and its dialog and context for the click handlers.
 */
class ChargeDialogLayout(val builder: ChargeDialogBuilder) : (ViewManager) -> Unit {
    override fun invoke(manager: ViewManager) {
        manager.verticalLayout {
            textView {
                gravity = Gravity.CENTER
                text = builder.content
                textSize = 16f
                textColor = Color.BLACK
                // dip converts 20 dp to pixels for the screen density, so the padding scales
                // across devices.
                verticalPadding = dip(20)
            }.lparams {
                width = matchParent
            }
            // horizontal divider
            view {
                // 170.gray is an RGB gray with every channel at 170, and opaque sets full alpha so
                // the line is not transparent.
                backgroundColor = 170.gray.opaque
            }.lparams {
                width = matchParent
                // A height of 1 is raw pixels, not dp, so the line stays one pixel thick at any
                // density.
                height = 1
            }
            linearLayout {
                textView {
                    gravity = Gravity.CENTER
                    text = "舍不得"
                    textSize = 14f
                    textColor = 170.gray.opaque
                    verticalPadding = dip(10)
                    // ignore repeated taps within one second
                    RxView.clicks(this)
                            .map(VoidToUnit)
                            .throttleFirst(1, TimeUnit.SECONDS)
                            .subscribe(ChargeDialogCancelClick(this@ChargeDialogLayout))
                }.lparams {
                    // Width 0 with weight 1 on both buttons makes them split the space left after
                    // the 1-pixel divider equally.
                    width = 0
                    weight = 1f
                }
                // vertical divider between the buttons
                view {
                    backgroundColor = 170.gray.opaque
                }.lparams {
                    width = 1
                    height = matchParent
                }
                textView {
                    gravity = Gravity.CENTER
                    text = "去充值"
                    textSize = 14f
                    // opaque adds full alpha to this RGB integer; without it the alpha byte would
                    // be zero and the text invisible.
                    textColor = 4149685.opaque
                    verticalPadding = dip(10)
                    // ignore repeated taps within one second
                    RxView.clicks(this)
                            .map(VoidToUnit)
                            .throttleFirst(1, TimeUnit.SECONDS)
                            .subscribe(ChargeDialogRechargeClick(this@ChargeDialogLayout))
                }.lparams {
                    width = 0
                    weight = 1f
                }
            }
        }
    }
}
