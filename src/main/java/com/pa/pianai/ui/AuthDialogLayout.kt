/*
 * Builds the body of the authentication prompt as an Anko view tree. It has an icon, two lines of
 * black text, and a row with a decline button and a confirm button. Both buttons read the dialog
 * through outer.dialog, a Ref holder shared with AuthDialogBuilder. The element must be set to the
 * shown dialog before a tap can cancel it, and while it is null the cancel is skipped. The confirm
 * button also starts AuthActivity from outer.context after cancelling.
 */
package com.pa.pianai.ui

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.Gravity
import android.view.ViewManager

import com.jakewharton.rxbinding2.view.clicks
import com.pa.pianai.R
import com.pa.pianai.app.activity.AuthActivity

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
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.wrapContent

/**
 * dialog的布局
 */
class AuthDialogLayout(val outer:AuthDialogBuilder): Function1<ViewManager, Unit> {

    /**
     * The Disposables returned by both subscribe calls are discarded, so the lint check for an
     * unused result is suppressed here.
     */
    @SuppressLint("CheckResult")
    override fun invoke(ui: ViewManager) {
        with(ui) {
            verticalLayout {
                gravity = Gravity.CENTER_HORIZONTAL
                verticalPadding = dip(10)
                backgroundResource = R.drawable.bg_moment_dialog
                // The top margin of 30dp plus the layout's 10dp vertical padding puts the icon
                // 40dp below the dialog's top edge.
                imageView(R.mipmap.ic_charge_vip_1) {
                }.lparams {
                    width = wrapContent
                    height = wrapContent
                    topMargin = dip(30)
                }
                textView {
                    text = "您尚未完成认证任务"
                    textSize = 16f
                    textColor = Color.BLACK
                }.lparams {
                    topMargin = dip(5)
                }
                textView {
                    text = "完成认证任务无限制浏览用户动态!"
                    textSize = 16f
                    textColor = Color.BLACK
                }.lparams {
                    topMargin = dip(5)
                }
                linearLayout {
                    // Three zero-width spaces with equal weight share the row's leftover width
                    // evenly around the two buttons. For example, 60dp left over gives 20dp
                    // before, between and after them.
                    space().lparams {
                        width = 0
                        weight = 1f
                    }
                    textView {
                        gravity = Gravity.CENTER
                        text = "我再想想"
                        textSize = 14f
                        textColor = 0xAA.gray.opaque
                        verticalPadding = dip(10)
                        horizontalPadding = dip(25)
                        backgroundResource = R.drawable.btn_register_white
                        //cancel dialog
                        clicks().throttleFirst(1, TimeUnit.SECONDS).subscribe{
                            // throttleFirst lets through only the first click in each one-second
                            // window. A null element, meaning no dialog has been stored yet, makes
                            // this tap do nothing.
                            outer.dialog.element?.cancel()
                        }

                    }.lparams {
                    }
                    space().lparams {
                        width = 0
                        weight = 1f
                    }
                    textView {
                        gravity = Gravity.CENTER
                        text = "立即认证"
                        textSize = 14f
                        textColor = Color.WHITE
                        verticalPadding = dip(10)
                        horizontalPadding = dip(25)
                        backgroundResource = R.drawable.btn_register_bg_solid
                        clicks().throttleFirst(1, TimeUnit.SECONDS).subscribe{
                            outer.dialog.element?.cancel()
                            // The same one-second throttle keeps a quick double tap from starting
                            // AuthActivity twice.
                            outer.context.startActivity<AuthActivity>()
                        }
                    }.lparams {
                    }
                    space().lparams {
                        width = 0
                        weight = 1f
                    }
                }.lparams {
                    width = matchParent
                    topMargin = dip(15)
                }
            }
        }
    }
}
