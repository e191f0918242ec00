package com.pa.pianai.ui

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.Gravity
import android.view.ViewManager

import com.jakewharton.rxbinding2.view.clicks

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
 * Message text comes from outer.content, so it is read once, when the layout is built.
 */
class ChargeDialogLayout(val outer:ChargeDialogBuilder): Function1<ViewManager, Unit> {

    /**
     * Subscriptions are not disposed here and stay alive as long as the views do.
     */
    @SuppressLint("CheckResult")
    override fun invoke(ui: ViewManager) {
        with(ui) {
            verticalLayout {
                textView {
                    gravity = Gravity.CENTER
                    text = outer.content
                    textSize = 16f
                    textColor = Color.BLACK
                    verticalPadding = dip(20)
                }.lparams {
                    width = matchParent
                }
                // Horizontal divider. Height 1 is a raw pixel, not dip, so it stays one pixel
                // thick on any density.
                view {
                    backgroundColor = 0xAA.gray.opaque
                }.lparams {
                    width = matchParent
                    height = 1
                }
                // Both buttons use width 0 and weight 1, so they split the row equally around a
                // 1px vertical divider.
                linearLayout {
                    textView {
                        gravity = Gravity.CENTER
                        text = "舍不得"
                        textSize = 14f
                        textColor = 0xAA.gray.opaque
                        verticalPadding = dip(10)
                        //cancel dialog
                        clicks().throttleFirst(1,TimeUnit.SECONDS)
                                .subscribe(ChargeDialogCancelConsumer(this@ChargeDialogLayout))
                    }.lparams {
                        width = 0
                        weight = 1f
                    }
                    view {
                        backgroundColor = 0xAA.gray.opaque
                    }.lparams {
                        width = 1
                        height = matchParent
                    }
                    textView {
                        gravity = Gravity.CENTER
                        text = "去充值"
                        textSize = 14f
                        // opaque adds full alpha, so the colour is 0xFF3F51B5.
                        textColor = 0x3F51B5.opaque
                        verticalPadding = dip(10)
                        // Only the first click in each second reaches the consumer, so
                        // ChargeActivity is not started twice by a double tap.
                        clicks().throttleFirst(1,TimeUnit.SECONDS)
                                .subscribe(ChargeDialogRechargeConsumer(this@ChargeDialogLayout))
                    }.lparams {
                        width = 0
                        weight = 1f
                    }
                }
            }
        }
    }
}
