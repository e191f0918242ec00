/*
 * Builds the confirmation view for choosing an unlimited chat partner: a message, a divider and a
 * row of two buttons. Both buttons cancel the dialog found through the owner's shared reference,
 * and only the confirm button then calls setChatTarget on the owner's activity.
 */
package com.pa.pianai.app.activity

import android.content.DialogInterface
import android.graphics.Color
import android.view.Gravity
import android.view.ViewManager
import com.jakewharton.rxbinding2.view.clicks
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.*

class ChatToDialogContent(private val owner: ChatToAlertBuilder) : (ViewManager) -> Unit {

    override fun invoke(manager: ViewManager) {
        manager.verticalLayout {
            horizontalPadding = dip(10)

            textView {
                gravity = Gravity.CENTER
                text = "是否指定该用户为您的无限制畅聊对象\n(非VIP会员仅限指定一名用户)"
                textSize = 16f
                textColor = Color.BLACK
                verticalPadding = dip(20)
            }.lparams {
                width = matchParent
            }
            // Divider of height 1 in raw pixels, not dip.
            view {
                backgroundColor = 170.gray.opaque
            }.lparams(width = matchParent, height = 1)

            // Each button has width 0 and weight 1, so the two split the row equally around the 1
            // px vertical divider.
            linearLayout {
                textView {
                    gravity = Gravity.CENTER
                    text = "我再想想"
                    textSize = 14f
                    textColor = 170.gray.opaque
                    verticalPadding = dip(10)
                    // throttleFirst passes the first tap and drops any more within one second; the
                    // safe call cancels nothing while the reference is still null.
                    clicks().throttleFirst(1, TimeUnit.SECONDS).subscribe {
                        (owner.dialog.element as DialogInterface?)?.cancel()
                    }
                }.lparams{
                    width = 0
                    weight = 1f
                }
                view {
                    backgroundColor = 170.gray.opaque
                }.lparams(width = 1, height = matchParent)
                textView {
                    gravity = Gravity.CENTER
                    text = "开始畅聊"
                    textSize = 14f
                    // opaque adds a full alpha channel to the RGB value.
                    textColor = 0x3f51b5.opaque
                    verticalPadding = dip(10)
                    clicks().throttleFirst(1, TimeUnit.SECONDS).subscribe {
                        (owner.dialog.element as DialogInterface?)?.cancel()
                        // The dialog is cancelled first, then the activity records the chat
                        // target.
                        owner.activity.setChatTarget()
                    }
                }.lparams{
                    width = 0
                    weight = 1f
                }
            }
        }
    }
}
