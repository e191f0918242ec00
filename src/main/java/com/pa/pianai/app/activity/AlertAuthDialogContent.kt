/*
 * Builds the custom body of the authentication prompt: an icon, two text lines and a row holding a
 * decline button and a button that opens AuthActivity. AlertAuthDialogBuilder runs it inside
 * Anko's customView, so every view is added to the alert's view manager. Both buttons close the
 * dialog through the builder's shared reference. That reference is read only when a click arrives,
 * so the caller must fill it before the user taps; while it is still null the cancel is skipped.
 */
package com.pa.pianai.app.activity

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
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.wrapContent

/**
 * Keeps the builder only so that click handlers can reach its activity and its dialog reference.
 */
internal class AlertAuthDialogContent(private val builder: AlertAuthDialogBuilder) : Function1<ViewManager, Unit> {
    override fun invoke(manager: ViewManager) {

        //提示完成认证
        manager.verticalLayout {
            gravity = Gravity.CENTER_HORIZONTAL
            verticalPadding = dip(10)
            backgroundResource = R.drawable.bg_moment_dialog

            //图标
            imageView {
                imageResource = R.mipmap.ic_charge_vip_1
            }.lparams(wrapContent, wrapContent){
                topMargin = dip(30)
            }
            //标题 您尚未完成认证任务
            textView {
                text = "您尚未完成认证任务"
                textSize = 16f
                textColor = Color.BLACK
            }.lparams(wrapContent, wrapContent){
                topMargin = dip(5)
            }
            //提示
            textView {
                text = "完成认证任务无限制畅聊!"
                textSize = 16f
                textColor = Color.BLACK
            }.lparams(wrapContent, wrapContent){
                topMargin = dip(5)
            }
            //操作
            linearLayout {
                // Three zero-width spaces with equal weight share the row's leftover width, so the
                // two buttons get equal gaps at both edges and between them.
                space {
                    lparams(wrapContent, wrapContent){
                        width = 0
                        weight = 1f
                    }
                }
                //我再想想
                textView {
                    gravity = Gravity.CENTER
                    text = "我再想想"
                    textSize = 14f
                    // Anko's gray sets each colour channel to 0xaa, and opaque adds full alpha.
                    textColor = 0xaa.gray.opaque
                    verticalPadding = dip(10)
                    horizontalPadding = dip(25)
                    backgroundResource = R.drawable.btn_register_white
                    // throttleFirst passes only the first click in each one-second window, so a
                    // quick double tap cancels once, not twice.
                    RxView.clicks(this).map(VoidToUnit).throttleFirst(1, TimeUnit.SECONDS).subscribe {
                        //取消
                        builder.dialog.element?.cancel()
                    }
                }.lparams(wrapContent, wrapContent)
                space {
                    lparams(wrapContent, wrapContent){
                        width = 0
                        weight = 1f
                    }
                }
                //立即认证
                textView {
                    text = "立即认证"
                    gravity = Gravity.CENTER
                    textSize = 14f
                    textColor = Color.WHITE
                    verticalPadding = dip(10)
                    horizontalPadding = dip(25)
                    backgroundResource = R.drawable.btn_register_bg_solid
                    // The same throttle keeps a double tap from launching AuthActivity twice; the
                    // dialog is cancelled first, then the activity starts from the conversation
                    // activity.
                    RxView.clicks(this).map(VoidToUnit).throttleFirst(1, TimeUnit.SECONDS).subscribe {
                        //取消
                        builder.dialog.element?.cancel()
                        //启动认证
                        builder.activity.startActivity<AuthActivity>()
                    }
                }.lparams(wrapContent, wrapContent)
                space {
                    lparams(wrapContent, wrapContent){
                        width = 0
                        weight = 1f
                    }
                }
            }.lparams(matchParent, wrapContent){
                topMargin = dip(15)
            }
        }
    }

}
