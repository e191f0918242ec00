/*
 * Lays out the body of the VIP charge dialog inside the given ViewManager as a centered vertical
 * column. The column holds an icon, two lines of black text and a row of two buttons. Each
 * button's clicks pass through RxBinding with a throttle and reach the owner's refuse or charge
 * handler, which closes the dialog.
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
import org.jetbrains.anko.wrapContent

class RecentFragmentUIAlertChargeVipDialogLayout(val owner: RecentFragmentUIAlertChargeVipDialog) : (ViewManager) -> Unit {
    override fun invoke(manager: ViewManager) {
        manager.verticalLayout {
            gravity = Gravity.CENTER_HORIZONTAL
            verticalPadding = dip(10)
            backgroundResource = R.drawable.bg_moment_dialog

            imageView {
                imageResource = R.mipmap.ic_charge_vip_1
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
                // Zero width with weight 1 makes each of the three spacers take an equal share of
                // the row's leftover width. With 300px free, each spacer gets 100px, so the
                // buttons have equal gaps on both sides and between them.
                space().lparams(dip(0), wrapContent) {
                    weight = 1f
                }

                textView {
                    gravity = Gravity.CENTER
                    text = "舍不得"
                    textSize = 14f
                    // Gray level 170 is made fully opaque, which gives the refuse option a lighter
                    // text than the black labels.
                    textColor = 170.gray.opaque
                    verticalPadding = dip(10)
                    horizontalPadding = dip(25)
                    backgroundResource = R.drawable.btn_register_white
                    // throttleFirst passes the first click and drops any others within the next
                    // second, so a quick double tap calls the handler once.
                    RxView.clicks(this)
                            .map(VoidToUnit)
                            .throttleFirst(1, TimeUnit.SECONDS)
                            .subscribe(owner.VipDialogRefuseClick())
                }.lparams(wrapContent, wrapContent)

                space().lparams(dip(0), wrapContent) {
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
                    // A new handler instance is subscribed here. It reaches the dialog through the
                    // owner's shared reference, not through this view.
                    RxView.clicks(this)
                            .map(VoidToUnit)
                            .throttleFirst(1, TimeUnit.SECONDS)
                            .subscribe(owner.VipDialogChargeClick())
                }.lparams(wrapContent, wrapContent)

                space().lparams(dip(0), wrapContent) {
                    weight = 1f
                }
            }.lparams(matchParent, wrapContent) {
                // The row spans the full dialog width so the weighted spacers have room to share
                // out.
                topMargin = dip(15)
            }
        }
    }
}
