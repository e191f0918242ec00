/*
 * Builds the view tree of a recharge dialog with the Anko layout DSL, shown when the balance is
 * too low to keep chatting. It shows the current balance and two purchase options, and a confirm
 * button starts payment for the selected option. The class is a function type (ViewManager) ->
 * Unit, so the whole tree is built when a caller invokes it with a parent view manager. The
 * selected option lives in the activity's _chargeIndex field, so a choice made here is still there
 * the next time the dialog is built. The dialog is reached through an ObjectRef, so the caller can
 * store the dialog after this content exists, and the click handlers read it only when they fire.
 */
package com.pa.pianai.app.activity

import android.content.DialogInterface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import com.jakewharton.rxbinding2.internal.VoidToUnit
import com.jakewharton.rxbinding2.view.RxView
import com.pa.pianai.R
import com.pa.pianai.utils.AppUtils
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.async
import org.jetbrains.anko.*

class ChargeDialogContent(val activity: ConversationActivity, val dialog: Ref.ObjectRef<DialogInterface?>) : (ViewManager) -> Unit {
    // Builds everything inside one outer relativeLayout, so the close icon can sit over the
    // top-right corner of the vertical content column. Each click stream is throttled with
    // throttleFirst for one second: the first click passes, and any further clicks within that
    // second are dropped. The subscriptions are not disposed anywhere in this code.
    override fun invoke(receiver: ViewManager) {
        // Shared by every option's click handler so one click can restyle all options. It is
        // complete before any click can arrive, because the forEachIndexed loop adds each item as
        // it is built.
        var itemList:ArrayList<View> = ArrayList()
        receiver.relativeLayout {
            verticalLayout {
                gravity = Gravity.CENTER_HORIZONTAL
                horizontalPadding=dip(10)
                verticalPadding=dip(20)
                textView("聊天需消耗棒棒糖,余额不足,请充值!"){
                    textSize=14f
                    textColor= android.graphics.Color.BLACK
                }.lparams{
                    width=ViewGroup.LayoutParams.WRAP_CONTENT
                }
                linearLayout {
                    gravity= Gravity.CENTER_VERTICAL
                    textView("棒棒糖余额:"){
                        textSize=14f
                        textColor= 0xcc.gray.opaque
                    }.lparams {
                        width=ViewGroup.LayoutParams.WRAP_CONTENT
                    }
                    textView{
                        // Read once when the dialog is built and never refreshed. It shows 0 when
                        // AppUtils.me is null or its lollipop value is null.
                        text=(AppUtils.me?.lollipop ?: 0).toString()
                        textSize=14f
                        textColor=0xff407b.opaque
                    }.lparams{
                        width=ViewGroup.LayoutParams.WRAP_CONTENT
                        leftMargin=dip(5)
                    }
                }.lparams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT){
                    topMargin=dip(5)
                }
                textView("开通VIP可解除聊天人数限制"){
                    // GONE views take no space, and nothing in this code makes this one, the note
                    // at 205 or the row at 212 visible.
                    visibility=View.GONE
                    textSize=12f
                    textColor=0xff407b.opaque
                    backgroundColor= 0xfdece4.opaque
                    gravity=Gravity.CENTER
                    verticalPadding=dip(10)
                }.lparams{
                    width=matchParent
                    topMargin=dip(10)
                }
                relativeLayout {
                    linearLayout {
                       verticalPadding=dip(20)
                       // (amount, unit) to (price, unit price)
                       val items = arrayOf(
                               ("1000" to "棒棒糖") to ("¥100" to "0.1元/个"),
                               ("500" to "棒棒糖") to ("¥78" to "0.15元/个"))
                       // Destructures each nested Pair into amount (count, unit) and price (total,
                       // unit price). The index is both the option's position in itemList and the
                       // value stored in _chargeIndex.
                       items.forEachIndexed { index, (amount, price) ->
                           val item = verticalLayout {
                               padding=dip(10)
                               gravity=Gravity.CENTER_HORIZONTAL
                               // The first highlight follows the activity's stored choice. If
                               // _chargeIndex is neither 0 nor 1, both options start with the off
                               // background.
                               backgroundResource = if (index == activity._chargeIndex) R.drawable.bg_charge_item_on
                                       else R.drawable.bg_charge_item_off
                               linearLayout {
                                   gravity=Gravity.BOTTOM
                                   textView(amount.first){
                                       textSize=16f
                                       textColor=0xff407b.opaque
                                   }.lparams {
                                       horizontalMargin=dip(2)
                                   }
                                   textView(amount.second){
                                       textSize=10f
                                       textColor=0xff407b.opaque
                                   }.lparams {
                                       horizontalMargin=dip(2)
                                   }
                               }.lparams()
                               linearLayout {
                                   gravity=Gravity.BOTTOM
                                   textView(price.first){
                                       textSize=16f
                                       textColor=0x77.gray.opaque
                                       gravity=Gravity.CENTER
                                   }.lparams {
                                       // A zero width with weight 1 on both price texts splits the
                                       // row evenly between the total and the unit price.
                                       width=0
                                       weight=1f
                                       horizontalMargin=dip(2)
                                   }
                                   textView(price.second){
                                       textSize=10f
                                       textColor=0x77.gray.opaque
                                       gravity=Gravity.CENTER
                                   }.lparams {
                                       width=0
                                       weight=1f
                                       horizontalMargin=dip(2)
                                   }
                               }.lparams {
                                   width=matchParent
                                   topMargin=dip(5)
                               }
                           }.lparams {
                               // Zero width with weight 1 gives the two options equal shares of
                               // the row's width, each with 5dp on both sides.
                               width=0
                               weight=1f
                               horizontalMargin=dip(5)
                           }
                           itemList.add(item)
                           RxView.clicks(item).map(VoidToUnit).throttleFirst(1, TimeUnit.SECONDS).subscribe {
                               // select this item and refresh the backgrounds of all items
                               activity._chargeIndex = index
                               // Example: clicking the second option sets _chargeIndex to 1, then
                               // item 0 gets the off background and item 1 the on background.
                               itemList.forEachIndexed { i, itemView ->
                                   itemView.backgroundResource = if (i == index) R.drawable.bg_charge_item_on
                                           else R.drawable.bg_charge_item_off
                               }
                           }
                       }
                    }.lparams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT){
                        width=matchParent
                    }
                    // No RelativeLayout rules are set on the badge, so it is placed at the
                    // top-left of this container, over the first option.
                    val hotImage = imageView {
                        imageResource=R.mipmap.ic_most_hot
                    }.lparams {
                        width=ViewGroup.LayoutParams.WRAP_CONTENT
                    }
                    // The UI dispatcher runs the block as a later task on the main thread, after
                    // this invoke has finished adding views. requestLayout here refers to the
                    // enclosing relativeLayout, not to the coroutine.
                    async(UI) {
                        // keep the badge drawn above the charge items
                        hotImage.bringToFront()
                        requestLayout()
                    }
                }.lparams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT){
                    width=matchParent
                }
                textView("充值¥100元棒棒糖赠送30元话费"){
                    textSize=12f
                    textColor=0xff407b.opaque
                }.lparams {
                    width=matchParent
                    horizontalMargin=dip(15)
                }
                textView("确定"){
                    textSize=14f
                    textColor=android.graphics.Color.WHITE
                    gravity=Gravity.CENTER
                    verticalPadding=dip(10)
                    backgroundResource=R.drawable.btn_register_bg_solid
                    // The dialog is dismissed before the product is resolved, so even an unmapped
                    // index closes the dialog.
                    RxView.clicks(this).map(VoidToUnit).throttleFirst(1, TimeUnit.SECONDS).subscribe {
                        dialog.element?.dismiss()
                        // selected item index to product id
                        val goodsId = when (activity._chargeIndex) {
                            0 -> 2012
                            1 -> 2011
                            else -> return@subscribe
                        }
                        // Example: after the second option is clicked, _chargeIndex is 1, so
                        // prePay receives 2011.
                        activity.prePay(goodsId)
                    }
                }.lparams {
                    width=matchParent
                    topMargin=dip(10)
                }
                linearLayout {
                    textView("查看棒棒糖特权"){
                        textSize=12f
                        textColor=0xff407b.opaque
                        gravity=Gravity.CENTER_HORIZONTAL
                        RxView.clicks(this).map(VoidToUnit).throttleFirst(1, TimeUnit.SECONDS).subscribe {
                            // Opens ChargeActivity with an "index" extra of 0. The hidden link at
                            // 222 passes 1 instead.
                            activity.startActivity<ChargeActivity>("index" to 0)
                        }
                    }.lparams {
                        width=0
                        weight=1f
                    }
                    // The width of 1 is in pixels, not dip, so this is a hairline divider between
                    // the two weighted texts.
                    view {
                        backgroundColor=0x77.gray.opaque
                    }.lparams {
                        width=1
                        height=matchParent
                    }
                    textView("客服电话: 400-000-0000"){
                        textSize=12f
                        textColor=0x77.gray.opaque
                        gravity=Gravity.CENTER_HORIZONTAL
                    }.lparams {
                        width=0
                        weight=1f
                    }
                }.lparams {
                    width=matchParent
                    topMargin=dip(10)
                }
                textView("温馨提示:未购买VIP仅可以与1位MM无限制聊天"){
                    visibility=View.GONE
                    textSize=12f
                    textColor=0x77.gray.opaque
                }.lparams {
                    width=matchParent
                    topMargin=dip(10)
                }
                linearLayout {
                    visibility=View.GONE
                    textView("解锁更多美女需要"){
                        textSize=12f
                        textColor=0x77.gray.opaque
                    }.lparams()
                    textView("开通VIP"){
                        textSize=12f
                        textColor=0xff407b.opaque
                        RxView.clicks(this).map(VoidToUnit).throttleFirst(1, TimeUnit.SECONDS).subscribe {
                            activity.startActivity<ChargeActivity>("index" to 1)
                        }
                    }.lparams()
                    // This container takes whatever width is left after the wrap-content texts on
                    // either side and centers a 1-pixel divider inside it.
                    relativeLayout {
                        view {
                            backgroundColor=0x77.gray.opaque
                        }.lparams {
                            width=1
                            height=matchParent
                            centerHorizontally()
                        }
                    }.lparams {
                        width=0
                        height=matchParent
                        weight=1f
                    }
                    textView("客服电话: 400-000-0000"){
                        textSize=12f
                        textColor=0x77.gray.opaque
                    }.lparams()
                }.lparams {
                    width=matchParent
                    topMargin=dip(5)
                }
            }.lparams {
                width=matchParent
            }
            // Aligned to the outer relativeLayout's top-right corner, so it is drawn over the
            // padded content column rather than taking its own space.
            imageView {
                imageResource=R.mipmap.ic_close
                RxView.clicks(this).map(VoidToUnit).throttleFirst(1, TimeUnit.SECONDS).subscribe {
                    // If the caller has not stored the dialog yet, element is null and the click
                    // does nothing.
                    dialog.element?.dismiss()
                }
            }.lparams {
                alignParentTop()
                alignParentRight()
                rightMargin=dip(10)
                topMargin=dip(10)
            }
        }
    }
}
