/*
 * Builds the body of an alert dialog as a centred vertical column: an image, two lines of black
 * prompt text, and a row holding two buttons. The AlertBuilder calls invoke once to attach the
 * view. The shared dialog reference is read only when a button is clicked, so the caller must set
 * its element once the dialog exists, or clicks will not close it. Both buttons cancel the dialog,
 * and the second also opens ChargeActivity.
 */
package com.pa.pianai.ui

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.view.Gravity
import com.jakewharton.rxbinding2.internal.VoidToUnit
import com.jakewharton.rxbinding2.view.RxView
import com.pa.pianai.R
import com.pa.pianai.app.activity.ChargeActivity
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.*

internal class AlertChargeLollipopDialog(private val ankoContext: AnkoContext<Context>,
                                         private val dialog: Ref.ObjectRef<DialogInterface?>): (AlertBuilder<out DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.customView {
            verticalLayout {
                gravity = Gravity.CENTER_HORIZONTAL
                verticalPadding = dip(10)
                backgroundResource = R.drawable.bg_moment_dialog
                imageView {
                    imageResource = R.mipmap.ic_charge_lollipop_2
                }.lparams {
                    topMargin = dip(30)
                }
                textView {
                    text = "您的棒棒糖余额不足"
                    textSize = 16f
                    textColor = Color.BLACK
                }.lparams {
                    topMargin = dip(15)
                }
                textView {
                    text = "请立即充值!"
                    textSize = 16f
                    textColor = Color.BLACK
                }.lparams {
                    topMargin = dip(5)
                }

                // Three zero-width spaces with weight 1 split the leftover row width equally
                // around the two buttons; for example, 300 px left over gives three 100 px gaps.
                linearLayout {
                    space().lparams {
                        width = 0
                        weight = 1f
                    }
                    textView {
                        gravity = Gravity.CENTER
                        text = "舍不得"
                        textSize = 14f
                        textColor = 170.gray.opaque
                        verticalPadding = dip(10)
                        horizontalPadding = dip(25)
                        backgroundResource = R.drawable.btn_register_white
                        // throttleFirst lets the first click through and drops further clicks for
                        // one second, so a quick double tap cancels only once.
                        RxView.clicks(this)
                                .map(VoidToUnit)
                                .throttleFirst(1, TimeUnit.SECONDS)
                                .subscribe {
                                    dialog.element?.cancel()
                                }
                    }
                    space().lparams {
                        width = 0
                        weight = 1f
                    }
                    textView {
                        gravity = Gravity.CENTER
                        text = "去充值"
                        textSize = 14f
                        textColor = Color.WHITE
                        verticalPadding = dip(10)
                        horizontalPadding = dip(25)
                        backgroundResource = R.drawable.btn_register_bg_solid

                        RxView.clicks(this)
                                .map(VoidToUnit)
                                .throttleFirst(1, TimeUnit.SECONDS)
                                .subscribe {
                                    // Cancelling comes first; if element is still null the cancel
                                    // is skipped, but the activity below still starts.
                                    dialog.element?.cancel()
                                    // Passes "index" 0, whereas AlertChargeVipDialogChargeConsumer
                                    // passes 1 for the same extra.
                                    ankoContext.startActivity<ChargeActivity>("index" to 0)
                                }
                    }
                    space().lparams {
                        width = 0
                        weight = 1f
                    }
                }.lparams {
                    // matchParent lets the weighted spaces spread the buttons across the full
                    // dialog width rather than packing them together.
                    width = matchParent
                    topMargin = dip(15)
                }

            }
        }
    }
}
