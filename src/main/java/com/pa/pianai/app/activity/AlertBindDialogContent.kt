/*
 * Builds the custom body of the phone-binding prompt: the caller's message as a centred title, a
 * horizontal divider, and a row of two buttons split by a vertical divider. AlertBindDialogBuilder
 * runs it inside Anko's customView and supplies the message, the activity and the dialog
 * reference. The left button only cancels the dialog; the right one cancels it and opens
 * BindingMobileActivity. Both buttons go through a one-second click throttle.
 */
package com.pa.pianai.app.activity

import android.graphics.Color
import android.view.Gravity
import android.view.ViewManager
import com.jakewharton.rxbinding2.internal.VoidToUnit
import com.jakewharton.rxbinding2.view.RxView
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.dip
import org.jetbrains.anko.gray
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.opaque
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent

internal class AlertBindDialogContent(private val builder: AlertBindDialogBuilder) : Function1<ViewManager, Unit> {
    override fun invoke(manager: ViewManager) {

        //建议绑定手机号
        manager.verticalLayout {
            horizontalPadding = dip(10)

            //标题
            textView {
                lparams(matchParent, wrapContent)
                gravity = Gravity.CENTER
                text = builder.content
                textSize = 16f
                textColor = Color.BLACK
                verticalPadding = dip(20)
            }

            view {
                // A height of 1 is in raw pixels, not dip, so this is a one-pixel rule across the
                // full width.
                lparams(matchParent, 1)
                setBackgroundColor(0xaa.gray.opaque)
            }
            //操作
            linearLayout {
                //稍后再说
                textView {
                    // Zero width with weight 1 on both buttons splits the row evenly on either
                    // side of the one-pixel divider.
                    lparams(wrapContent, wrapContent){
                        width = 0
                        weight = 1f
                    }
                    gravity = Gravity.CENTER
                    text = "稍后再说"
                    textSize = 14f
                    textColor = 0xaa.gray.opaque
                    verticalPadding = dip(10)
                    RxView.clicks(this).map(VoidToUnit).throttleFirst(1, TimeUnit.SECONDS).subscribe {
                        //取消
                        builder.dialog.element?.cancel()
                    }
                }
                view {
                    // A one-pixel-wide vertical divider that fills the row's height.
                    lparams(1, matchParent)
                    setBackgroundColor(0xaa.gray.opaque)
                }
                //立即绑定
                textView {
                    lparams(wrapContent, wrapContent){
                        width = 0
                        weight = 1f
                    }
                    text = "立即绑定"
                    gravity = Gravity.CENTER
                    textSize = 14f
                    // opaque adds full alpha to the plain RGB value, so the text is fully visible.
                    textColor = 0x3f51b5.opaque
                    verticalPadding = dip(10)
                    // The dialog reference is read at click time; if it is still null, only the
                    // activity start happens.
                    RxView.clicks(this).map(VoidToUnit).throttleFirst(1, TimeUnit.SECONDS).subscribe {
                        //取消
                        builder.dialog.element?.cancel()
                        //启动绑定激活
                        builder.activity.startActivity<BindingMobileActivity>()
                    }
                }
            }
        }
    }

}
