/*
 * Builds the "not enough lollipops" dialog's view tree with Anko: a centred column with an icon,
 * two message lines and a two-button row. AlertChargeLollipopDialogBuilder passes this object to
 * customView. Each button's clicks are throttled and sent to a consumer that is given this view.
 * The consumer reaches the shown dialog through builder.dialog, so that reference must be filled
 * before a click can cancel anything. While it is null, the safe call skips the cancel.
 */
package com.pa.pianai.ui

import android.graphics.Color
import android.view.Gravity
import android.view.ViewManager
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

/** Layout of the "not enough lollipops" dialog: icon, message and cancel / charge buttons. */
class AlertChargeLollipopDialogView(val builder: AlertChargeLollipopDialogBuilder): (ViewManager) -> Unit{
    
    override fun invoke(manager: ViewManager) {
        // Horizontal centring applies to every child in the column, so the icon and both message
        // lines line up on the dialog's centre axis.
        manager.verticalLayout {
            gravity = Gravity.CENTER_HORIZONTAL
            verticalPadding = dip(10)
            backgroundResource = R.drawable.bg_moment_dialog
            imageView(R.mipmap.ic_charge_lollipop_2).lparams(wrapContent, wrapContent){
                topMargin = dip(30)
            }
            
            textView {
                text = "您的棒棒糖余额不足"
                textSize = 16f
                textColor = Color.BLACK
            }.lparams(wrapContent, wrapContent){
                topMargin = dip(15)
            }
            
            textView {
                text = "请立即充值!"
                textSize = 16f
                textColor = Color.BLACK
            }.lparams(wrapContent, wrapContent){
                topMargin = dip(5)
            }
            
            // Button row; equally weighted spaces spread the two buttons.
            linearLayout {
                // Zero width with weight 1 on all three spaces splits the row's leftover width
                // equally, giving equal gaps left of, between and right of the buttons.
                space {

                }.lparams(wrapContent, wrapContent){
                    width = 0
                    weight = 1f
                }
                textView {
                    gravity = Gravity.CENTER
                    text = "舍不得"
                    textSize = 14f
                    // Anko builds the colour 0xAAAAAA from 170 on every channel, and opaque sets
                    // full alpha, giving a light grey for the decline label.
                    textColor = 170.gray.opaque
                    verticalPadding = dip(10)
                    horizontalPadding = dip(25)
                    backgroundResource =  R.drawable.btn_register_white
                    // Clicks are mapped to Unit to match the consumers' type. throttleFirst passes
                    // the first click and drops any others within one second, so a double tap
                    // cannot cancel twice.
                    RxView.clicks(this)
                            .map {  }
                            .throttleFirst(1, TimeUnit.SECONDS)
                            .subscribe (LollipopDismissConsumer(this@AlertChargeLollipopDialogView))
                }.lparams(wrapContent, wrapContent)
                space {

                }.lparams(wrapContent, wrapContent){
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
                    backgroundResource =  R.drawable.btn_register_bg_solid
                    // Routed to LollipopChargeConsumer, which cancels the dialog and opens
                    // ChargeActivity with index 0, after the same one-second throttle.
                    RxView.clicks(this)
                            .map {  }
                            .throttleFirst(1, TimeUnit.SECONDS)
                            .subscribe (LollipopChargeConsumer(this@AlertChargeLollipopDialogView))
                }.lparams(wrapContent, wrapContent){

                }
                space {

                }.lparams(wrapContent, wrapContent){
                    width = 0
                    weight = 1f
                }
            }.lparams(matchParent, wrapContent){
                // The row spans the full dialog width, so the weighted spaces have width to share.
                topMargin = dip(15)
            }
        }
    }

}
