/*
 * Builds the content of a dialog that asks the user to buy a VIP plan, as one function that adds a
 * view tree to the ViewManager it is given. The user picks one of two plan cards, then confirms to
 * dismiss the dialog and start payment, or follows a link to the charge screen. The selected plan
 * lives in the activity's _chargeIndex: it sets the initial highlight, card taps overwrite it, and
 * the confirm button reads it to pick the payment code. The dialog is reached through a
 * Ref.ObjectRef, so it can be set after this content object is built.
 */
package com.pa.pianai.app.activity

import android.content.DialogInterface
import android.graphics.Color
import android.view.Gravity
import android.view.ViewManager
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.jakewharton.rxbinding2.internal.VoidToUnit
import com.jakewharton.rxbinding2.view.RxView
import com.pa.pianai.R

import java.util.ArrayList
import java.util.concurrent.TimeUnit

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.delay

import org.jetbrains.anko.*

class AlertChargeVipDialogContent(val activity: ConversationActivity,
                                  private val dialog: Ref.ObjectRef<DialogInterface?>) :
        (ViewManager) -> Unit {
    // Because the class is a function of ViewManager, an instance can be passed wherever an Anko
    // builder block is expected. Each call builds a fresh view tree with a new itemList.
    override fun invoke(ui: ViewManager) {
        // Runs the builders with ui as receiver, so the outer relativeLayout is added directly to
        // the given ViewManager.
        with(ui) {
        // Holds the plan cards in creation order, so a card's position here equals its index in
        // the plan list below. Click handlers rely on this to find and highlight the tapped card.
        val itemList = ArrayList<LinearLayout>()
        // The outer RelativeLayout lets the close icon sit on top of the vertical content in its
        // top-right corner.
        relativeLayout {
            verticalLayout {
                gravity = Gravity.CENTER_HORIZONTAL
                padding = dip(10)
                textView {
                    text = "开通VIP"
                    textSize = 18f
                    textColor = 0xff407b.opaque
                }.layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent)
                textView {
                    text = "开通VIP可解除聊天限制"
                    textSize = 12f
                    textColor = 0xff407b.opaque
                    backgroundColor = 0xfdece4.opaque
                    gravity = Gravity.CENTER
                    verticalPadding = dip(10)
                }.layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent)
                    .apply {
                        this.width = matchParent
                        this.topMargin = dip(10)
                    }
                // A RelativeLayout is used here so the hot badge can overlap the row of plan cards
                // instead of being placed after it.
                relativeLayout {
                    linearLayout {
                        verticalPadding = dip(20)
                        // Each entry is (term, plan) to (price, unit price) and is unpacked by
                        // destructuring below. Index 0 is the first card and index 1 the second,
                        // matching the values checked later in the confirm handler.
                        listOf(Pair("三个月", "VIP") to Pair("¥100", "33元/月"), Pair("一个月", "VIP") to Pair("¥68", "2.2元/天"))
                                .forEachIndexed {
                                    index,
                                    item ->
                                    val (titles, prices) = item
                                    val (term, plan) = titles
                                    val (price, unitPrice) = prices
                                    verticalLayout {
                                        verticalPadding = dip(10)
                                        horizontalPadding = dip(15)
                                        gravity = Gravity.CENTER_HORIZONTAL
                                        // The initial highlight follows the stored _chargeIndex.
                                        // If it holds a value other than 0 or 1, both cards start
                                        // with the off background.
                                        backgroundResource = if (index == activity._chargeIndex) R.drawable.bg_charge_item_on else R.drawable.bg_charge_item_off
                                        linearLayout {
                                            gravity = Gravity.BOTTOM
                                            textView {
                                                text = term
                                                textSize = 16f
                                                textColor = 0xff407b.opaque
                                            }.layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent).apply {
                                                leftMargin = dip(2)
                                                rightMargin = dip(2)
                                            }
                                            textView {
                                                text = plan
                                                textSize = 10f
                                                textColor = 0xff407b.opaque
                                            }.layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent).apply {
                                                leftMargin = dip(2)
                                                rightMargin = dip(2)
                                            }
                                        }.layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent)
                                        linearLayout {
                                            gravity = Gravity.BOTTOM
                                            textView {
                                                text = price
                                                textSize = 16f
                                                textColor = 0x77.gray.opaque
                                                gravity = Gravity.CENTER
                                            }.layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent).apply {
                                                // Zero width with weight 1 splits the row's width
                                                // equally between the price and the unit price.
                                                width = 0
                                                weight = 1f
                                                leftMargin = dip(2)
                                                rightMargin = dip(2)
                                            }
                                            textView {
                                                text = unitPrice
                                                textSize = 10f
                                                textColor = 0x77.gray.opaque
                                                gravity = Gravity.CENTER
                                            }.layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent).apply {
                                                width = 0
                                                weight = 1f
                                                leftMargin = dip(2)
                                                rightMargin = dip(2)
                                            }
                                        }.layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent).apply {
                                            this.topMargin = dip(5)
                                        }
                                    }.apply {
                                        // Must be added before any click can arrive, so the
                                        // handler below can reach every card through itemList.
                                        itemList.add(this)
                                        // throttleFirst passes the first tap and ignores further
                                        // taps for one second after it.
                                        RxView.clicks(this).map(VoidToUnit).throttleFirst(1L, TimeUnit.SECONDS).subscribe {
                                            // Walks all cards so that only the tapped one gets the
                                            // on background and every other card is reset to off.
                                            // Only this branch writes _chargeIndex, so it always
                                            // matches the highlighted card.
                                            itemList.forEachIndexed {
                                                i, it ->
                                                if (i == index) {
                                                    activity._chargeIndex = index
                                                    it.setBackgroundResource(R.drawable.bg_charge_item_on)
                                                } else {
                                                    it.setBackgroundResource(R.drawable.bg_charge_item_off)
                                                }
                                            }
                                        }
                                    }.layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent).apply {
                                        // Zero width with weight 1 gives both cards equal shares
                                        // of the row. The 5 dip horizontal margin sets the gap
                                        // between them.
                                        this.width = 0
                                        this.weight = 1f
                                        this.horizontalMargin = dip(5)
                                    }
                                }
                    }.lparams {
                        width = matchParent
                    }
                    imageView {
                        imageResource = R.mipmap.ic_most_hot
                    }.lparams(wrapContent, wrapContent).also { hotIcon ->
                        // Places the badge on the first charge item once the row has been laid out
                        async(UI) {
                            delay(100)
                            // Aligns the badge's right edge with the first card's right edge. For
                            // example, if the card's right is 300 px and the badge is 40 px wide,
                            // x becomes 260. itemList[0] exists because the plan list always
                            // creates two cards before this runs.
                            hotIcon.x = (itemList[0].right - hotIcon.width).toFloat()
                        }
                    }
                }.layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent).apply {
                    this.width = matchParent
                }
                textView {
                    text = "充值¥100元VIP赠送30元话费"
                    textSize = 12f
                    textColor = 0xff407b.opaque
                }.layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent).apply {
                    this.width = matchParent
                    this.horizontalMargin = dip(15)
                }
                textView {
                    text = "确定"
                    textSize = 14f
                    textColor = Color.WHITE
                    gravity = Gravity.CENTER
                    verticalPadding = dip(10)
                    backgroundResource = R.drawable.btn_register_bg_solid
                }.also {
                    // Dismisses first when the dialog has been assigned. With a null element, the
                    // safe call skips dismissal and payment still proceeds.
                    RxView.clicks(it).map(VoidToUnit).throttleFirst(1L, TimeUnit.SECONDS).subscribe {
                        dialog.element?.dismiss()
                        // Maps the selected card to the code passed to prePay. Any other
                        // _chargeIndex value only closes the dialog and starts no payment.
                        when (activity._chargeIndex) {
                            0 -> activity.prePay(1012)
                            1 -> activity.prePay(1011)
                        }
                    }
                }.layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent).apply {
                    this.topMargin = dip(10)
                    this.width = matchParent
                }
                linearLayout {
                    textView {
                        text = "查看VIP特权"
                        textSize = 12f
                        textColor = 0xff407b.opaque
                        gravity = Gravity.CENTER_HORIZONTAL
                    }.also {
                        RxView.clicks(it).map(VoidToUnit).throttleFirst(1L, TimeUnit.SECONDS).subscribe {
                            // Opens ChargeActivity with an "index" extra of 1. This dialog stays
                            // open, because this handler does not dismiss it.
                            activity.startActivity<ChargeActivity>("index" to 1)
                        }
                    }.layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent).apply {
                        this.width = 0
                        this.weight = 1f
                    }
                    view {
                        backgroundColor = 0x77.gray.opaque
                    }.layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent).apply {
                        // A 1 px divider; the value is raw pixels, not dip. matchParent height
                        // makes it as tall as the taller of the two texts beside it.
                        this.width = 1
                        this.height = matchParent
                    }
                    textView {
                        text = "客服电话: 400-555-0100"
                        textSize = 12f
                        textColor = 0x77.gray.opaque
                        gravity = Gravity.CENTER_HORIZONTAL
                    }.layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent).apply {
                        width = 0
                        weight = 1f
                    }
                }.layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent).apply {
                    this.topMargin = dip(10)
                }
            }.lparams {
                width = matchParent
            }
            // Added after the vertical layout, so it is drawn above it. The rules pin it to the
            // top-right corner with 10 dip insets.
            imageView {
                imageResource = R.mipmap.ic_close
            }.also {
                RxView.clicks(it).map(VoidToUnit).throttleFirst(1L, TimeUnit.SECONDS).subscribe {
                    // Closes the dialog without changing _chargeIndex and without starting
                    // payment.
                    dialog.element?.dismiss()
                }
            }.lparams(wrapContent, wrapContent) {
                addRule(RelativeLayout.ALIGN_PARENT_TOP)
                addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                rightMargin = dip(10)
                topMargin = dip(10)
            }
        }
        }
    }
}
