/*
 * Draws the body of the "no VIP" dialog as a centred vertical column: an image, two lines of text,
 * then a row with two buttons. The row places three zero-width spacers of weight 1 around and
 * between the buttons, so leftover width is split evenly. Both buttons reach the dialog only
 * through builder.dialog, a shared ref that has to hold the shown dialog before a tap can dismiss
 * it. The second button also opens ChargeActivity with "index" set to 1 through builder.context.
 */
package com.pa.pianai.ui

import android.graphics.Color
import android.view.Gravity
import android.view.ViewManager
import com.jakewharton.rxbinding2.internal.VoidToUnit
import com.jakewharton.rxbinding2.view.clicks
import com.pa.pianai.R
import com.pa.pianai.app.activity.ChargeActivity
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.*

class AlertChargeVipDialogContent(val builder: AlertChargeVipDialogBuilder) : ((ViewManager) -> Unit) {
    override fun invoke(receiver: ViewManager) {
        receiver.apply {
            verticalLayout {
                // Each child is centred across the dialog width.
                gravity = Gravity.CENTER_HORIZONTAL

                verticalPadding = dip(10)
                backgroundResource = R.drawable.bg_moment_dialog

                imageView(R.mipmap.ic_charge_lollipop_2).lparams(wrapContent, wrapContent) {
                    topMargin = dip(30)
                }

                textView("您尚未开通VIP会员") {
                    textSize = 16f
                    textColor = Color.BLACK
                }.lparams(wrapContent, wrapContent) {
                    topMargin = dip(15)
                }

                textView("请开通会员查看!") {
                    textSize = 16f
                    textColor = Color.BLACK
                }.lparams(wrapContent, wrapContent) {
                    topMargin = dip(5)
                }

                linearLayout {

                    // Width 0 with weight 1 makes each of the three spacers take a third of the
                    // row's leftover width, which keeps the gaps equal.
                    space().lparams(wrapContent, wrapContent) {
                        width = 0
                        weight = 1f
                    }

                    textView {
                        gravity = Gravity.CENTER
                        text = "舍不得"
                        textSize = 14f
                        // Anko's gray repeats 170 into each colour channel, and opaque sets full
                        // alpha, which gives a mid grey.
                        textColor = 170.gray.opaque
                        verticalPadding = dip(10)
                        horizontalPadding = dip(25)
                        backgroundResource = R.drawable.btn_register_white
                        // throttleFirst keeps only the first tap in each second, so a double tap
                        // dismisses once. The safe call does nothing while the ref is empty.
                        clicks().map(VoidToUnit).throttleFirst(1, TimeUnit.SECONDS).subscribe {
                            builder.dialog.element?.dismiss()
                        }
                    }.lparams(wrapContent, wrapContent)

                    space().lparams(wrapContent, wrapContent) {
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
                        clicks().map(VoidToUnit).throttleFirst(1, TimeUnit.SECONDS).subscribe {
                            // The dialog is dismissed before the activity starts; if the ref is
                            // empty, the dismiss is skipped but the activity still opens.
                            builder.dialog.element?.dismiss()
                            builder.context.startActivity<ChargeActivity>("index" to 1)
                        }
                    }.lparams(wrapContent, wrapContent)
                    space().lparams(wrapContent, wrapContent) {
                        width = 0
                        weight = 1f
                    }

                }.lparams(wrapContent, wrapContent) {
                    topMargin = dip(15)
                    // matchParent overrides the wrapContent passed above, so the row spans the
                    // dialog and the weighted spacers have room to share.
                    width = matchParent
                }
            }
        }
    }

}
