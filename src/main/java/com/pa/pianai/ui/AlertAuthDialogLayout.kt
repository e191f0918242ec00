/*
 * Builds the body of the auth prompt dialog: a centered column with an icon, two message lines and
 * a row of two buttons. Views attach to whatever ViewManager is passed to invoke, which
 * AlertAuthDialogBuilder supplies from inside customView. Each button turns its clicks into a
 * throttled stream and hands it to a consumer built from the builder's dialog reference. The
 * confirm button's consumer also gets the Anko context.
 */
package com.pa.pianai.ui

import android.graphics.Color
import android.view.Gravity
import android.view.ViewManager
import com.jakewharton.rxbinding2.internal.VoidToUnit
import com.jakewharton.rxbinding2.view.RxView
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.gray
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.opaque
import org.jetbrains.anko.space
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalPadding

/**
 * Used as the customView content; its click handlers get the builder's dialog reference (and, to
 * open AuthActivity, its context).
 */
class AlertAuthDialogLayout(val builder: AlertAuthDialogBuilder) : (ViewManager) -> Unit {
    /**
     * Adds one vertical layout to the manager, and Anko appends the children created in its lambda
     * in order, top to bottom.
     */
    override fun invoke(manager: ViewManager) {
        manager.verticalLayout {
            gravity = Gravity.CENTER_HORIZONTAL
            verticalPadding = dip(10)
            backgroundResource = com.pa.pianai.R.drawable.bg_moment_dialog
            imageView {
                imageResource = com.pa.pianai.R.mipmap.ic_charge_vip_1
            }.lparams {
                topMargin = dip(30)
            }
            textView {
                text = "您尚未完成认证任务"
                textSize = 16f
                textColor = Color.BLACK
            }.lparams {
                topMargin = dip(5)
            }
            textView {
                text = "完成认证任务无限制浏览用户动态!"
                textSize = 16f
                textColor = Color.BLACK
            }.lparams {
                topMargin = dip(5)
            }
            // button row: spaces spread the two buttons evenly
            linearLayout {
                // Each of the three spaces has zero width and weight 1, so each takes an equal
                // share of the leftover width. This leaves equal gaps to the left of the buttons,
                // between them and to their right.
                space().lparams {
                    width = 0
                    weight = 1f
                }
                // This is the dismiss button, and its consumer gets only the dialog reference.
                textView {
                    gravity = Gravity.CENTER
                    text = "我再想想"
                    textSize = 14f
                    // 170.gray repeats 170 (0xAA) in each RGB channel, and opaque sets full alpha,
                    // so the colour is 0xFFAAAAAA.
                    textColor = 170.gray.opaque
                    verticalPadding = dip(10)
                    horizontalPadding = dip(25)
                    backgroundResource = com.pa.pianai.R.drawable.btn_register_white
                    // ignore repeated taps within one second
                    RxView.clicks(this)
                        .map(VoidToUnit)
                        .throttleFirst(1, TimeUnit.SECONDS)
                        .subscribe(AuthDialogCancelConsumer(builder.dialog))
                }.lparams()
                space().lparams {
                    width = 0
                    weight = 1f
                }
                // This is the confirm button, and its consumer takes the Anko context as well as
                // the dialog reference.
                textView {
                    gravity = Gravity.CENTER
                    text = "立即认证"
                    textSize = 14f
                    textColor = Color.WHITE
                    verticalPadding = dip(10)
                    horizontalPadding = dip(25)
                    // throttleFirst lets the first tap through at once and drops the rest until a
                    // second has passed. For example, taps at 0 ms and 600 ms give one event,
                    // while a third tap at 1100 ms gives another.
                    backgroundResource = com.pa.pianai.R.drawable.btn_register_bg_solid
                    // ignore repeated taps within one second
                    RxView.clicks(this)
                        .map(VoidToUnit)
                        .throttleFirst(1, TimeUnit.SECONDS)
                        .subscribe(AuthDialogAuthConsumer(builder.dialog, builder.context))
                }.lparams()
                space().lparams {
                    width = 0
                    weight = 1f
                }
            }.lparams {
                // A matchParent width lets the weighted spaces share the dialog's full width
                // instead of only the wrapped width of the buttons.
                width = matchParent
                topMargin = dip(15)
            }
        }
    }
}
