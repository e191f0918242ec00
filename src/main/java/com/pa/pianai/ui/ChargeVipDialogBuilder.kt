/*
 * Builds the custom content of an Anko alert: an image, two lines of black text and a row holding
 * two buttons. The builder is applied as a function to an AlertBuilder. The dialog is reached
 * through a shared Ref.ObjectRef, which both buttons use to close it. The first button only
 * dismisses the dialog, while the second also opens ChargeActivity.
 */
package com.pa.pianai.ui

import android.content.DialogInterface
import android.graphics.Color
import android.view.Gravity
import com.jakewharton.rxbinding2.view.clicks
import com.pa.pianai.R
import com.pa.pianai.app.activity.ChargeActivity
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.*

class ChargeVipDialogBuilder(
        private val ui: AnkoContext<*>,
        private val dialog: Ref.ObjectRef<*>
) : Function1<AlertBuilder<out DialogInterface>, Unit> {

    // Only sets the builder's custom view. The dialog is read from the reference inside the click
    // handlers, so the reference can be filled in after this runs, as long as that happens before
    // a tap.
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
                    text = "您尚未开通VIP会员"
                    textSize = 16f
                    textColor = Color.BLACK
                }.lparams {
                    topMargin = dip(15)
                }
                textView {
                    text = "请开通会员查看!"
                    textSize = 16f
                    textColor = Color.BLACK
                }.lparams {
                    topMargin = dip(5)
                }
                linearLayout {
                    // Three zero-width spacers with weight 1 split the row's free width equally,
                    // so the two buttons get equal gaps at both edges and between them.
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
                        // throttleFirst lets through only the first click in each one-second
                        // window. If the reference holds no DialogInterface, the safe cast gives
                        // null and the dismiss is skipped.
                        clicks()
                                .throttleFirst(1, TimeUnit.SECONDS)
                                .subscribe {
                                    (dialog.element as? DialogInterface)?.dismiss()
                                }
                    }.lparams()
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
                        clicks()
                                .throttleFirst(1, TimeUnit.SECONDS)
                                .subscribe {
                                    (dialog.element as? DialogInterface)?.dismiss()
                                    // Dismisses first, then starts the charge screen with the
                                    // extra "index" set to 1.
                                    ui.startActivity<ChargeActivity>("index" to 1)
                                }
                    }.lparams()
                    space().lparams {
                        width = 0
                        weight = 1f
                    }
                }.lparams {
                    // Full width gives the weighted spacers room to spread the buttons across the
                    // dialog.
                    width = matchParent
                    topMargin = dip(15)
                }
            }
        }
    }
}
