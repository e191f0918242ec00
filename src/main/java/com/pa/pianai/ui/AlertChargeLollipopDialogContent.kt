/*
 * Builds the dialog's view with Anko: a horizontally centred column holding an image, two message
 * lines and a row of two buttons. As a function of ViewManager, it inflates into whatever manager
 * the builder passes when invoking it. Each button's clicks go through RxBinding, mapped to Unit
 * and throttled, into a Consumer that holds this object and reaches the dialog through
 * builder.dialog.element. If that element is null, a tap does not close anything. The left button
 * only cancels, while the right one also opens the charge screen.
 */
package com.pa.pianai.ui

import android.graphics.Color
import android.view.Gravity
import android.view.ViewManager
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

/**
 * builder is exposed so the click Consumers can reach its dialog and context.
 */
internal class AlertChargeLollipopDialogContent(val builder: AlertChargeLollipopDialogBuilder) : (ViewManager) -> Unit {
    override fun invoke(manager: ViewManager) {
        manager.verticalLayout {
            gravity = Gravity.CENTER_HORIZONTAL
            verticalPadding = dip(10)
            backgroundResource = R.drawable.bg_moment_dialog
            imageView(R.mipmap.ic_charge_lollipop_2).lparams{
                topMargin = dip(30)
            }
            textView("\u60a8\u7684\u68d2\u68d2\u7cd6\u4f59\u989d\u4e0d\u8db3").apply {
                textSize = 16f
                textColor = Color.BLACK

            }.lparams{
                topMargin = dip(15)
            }
            textView("\u8bf7\u7acb\u5373\u5145\u503c!").apply {
                textSize = 16f
                textColor = Color.BLACK

            }.lparams{
                topMargin = dip(5)
            }

            // The row fills the parent width, and three zero-width spacers of weight 1 split the
            // leftover space equally. For example, 300 px left over gives 100 px per gap, so the
            // two buttons sit centred with equal gaps.
            linearLayout {
                space().lparams {
                    width =0
                    weight = 1f
                }
                textView {
                    gravity = Gravity.CENTER

                    text = "\u820d\u4e0d\u5f97"
                    textSize = 14f
                    // 0xaa.gray builds a grey with each colour channel set to 0xaa, and opaque
                    // sets full alpha.
                    textColor = 0xaa.gray.opaque
                    verticalPadding = dip(10)
                    horizontalPadding = dip(25)
                    backgroundResource = R.drawable.btn_register_white
                    // Ignore repeated taps within one second
                    RxView.clicks(this).map(VoidToUnit).throttleFirst(1L, TimeUnit.SECONDS)
                            .subscribe(AlertChargeLollipopCancelClick<Unit>(this@AlertChargeLollipopDialogContent))
                }.lparams()
                space().lparams {
                    width =0
                    weight = 1f
                }
                textView {
                    gravity = Gravity.CENTER

                    text = "\u53bb\u5145\u503c"
                    textSize = 14f
                    textColor = Color.WHITE
                    verticalPadding = dip(10)
                    horizontalPadding = dip(25)
                    backgroundResource = R.drawable.btn_register_bg_solid
                    // This uses the same one-second throttle as the left button, so a quick double
                    // tap cannot start ChargeActivity twice.
                    RxView.clicks(this).map(VoidToUnit).throttleFirst(1L, TimeUnit.SECONDS)
                            .subscribe(AlertChargeLollipopChargeClick<Unit>(this@AlertChargeLollipopDialogContent))
                }.lparams()
                space().lparams {
                    width =0
                    weight = 1f
                }
            }.lparams(matchParent){
                topMargin = dip(15)
            }
        }

    }
}
