/*
 * Builds the feedback screen's view tree with the Anko DSL, stacked vertically. The top is a
 * header with a status-bar spacer, a back arrow and a centred title, then a multi-line text field,
 * then a submit label. The back arrow and the submit label both use throttled RxView click
 * streams. Submitting shows a progress dialog, waits two seconds on the main-thread coroutine
 * context, and then confirms with a toast and closes the activity.
 */
package com.pa.pianai.ui

import android.graphics.Color
import android.os.Build
import android.view.Gravity
import android.view.View

import com.jakewharton.rxbinding2.internal.VoidToUnit
import com.jakewharton.rxbinding2.view.RxView
import com.pa.pianai.R
import com.pa.pianai.app.activity.SuggestionActivity
import com.pa.pianai.utils.DimenUtils

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.delay

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.coroutines.experimental.asReference
import org.jetbrains.anko.dip
import org.jetbrains.anko.editText
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.gray
import org.jetbrains.anko.horizontalMargin
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.margin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.opaque
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.toast
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.wrapContent

class SuggestionActivityUI : AnkoComponent<SuggestionActivity> {
    override fun createView(ui: AnkoContext<SuggestionActivity>): View = with(ui) {
        verticalLayout {
            // Anko's gray sets red, green and blue to 238, and opaque sets full alpha.
            backgroundColor = 238.gray.opaque
            verticalLayout {
                backgroundResource = R.drawable.bg_primary
                // The spacer is added only on API 19 and up, and takes the status bar's height so
                // the title row sits below it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    frameLayout {
                    }.lparams(width = matchParent, height = DimenUtils.statusBarHeight)
                }
                relativeLayout {
                    imageView {
                        setPadding(dip(3), dip(3), dip(3), dip(3))
                        imageResource = R.mipmap.ic_arrow_left
                        // throttleFirst passes the first tap and drops any tap within the next
                        // second, so quick double taps reach finish() only once.
                        RxView.clicks(this).map(VoidToUnit).throttleFirst(1, TimeUnit.SECONDS).subscribe {
                            ui.owner.finish()
                        }
                    }.lparams(width = wrapContent, height = wrapContent) {
                        leftMargin = dip(10)
                        centerVertically()
                    }
                    textView("吐槽") {
                        textSize = 18f
                        textColor = Color.WHITE
                    }.lparams(width = wrapContent, height = wrapContent) {
                        centerInParent()
                    }
                }.lparams(width = wrapContent, height = dip(45)) {
                    width = matchParent
                }
            }.lparams(width = wrapContent, height = wrapContent) {
                width = matchParent
            }
            editText {
                hint = "您的任何建议,都是我们改进的动力"
                textSize = 14f
                textColor = Color.BLACK
                // Top gravity together with singleLine = false lets text start at the top and wrap
                // across the 300dp box.
                gravity = Gravity.TOP
                setPadding(dip(5), dip(5), dip(5), dip(5))
                singleLine = false
                // Clearing the default drawable removes the stock underline, and the next line
                // paints a plain white background instead.
                backgroundDrawable = null
                backgroundColor = Color.WHITE
            }.lparams(width = wrapContent, height = dip(300)) {
                width = matchParent
                margin = dip(10)
            }

            textView("提交") {
                textSize = 16f
                textColor = Color.WHITE
                backgroundColor = Color.RED
                verticalPadding = dip(10)
                gravity = Gravity.CENTER
                RxView.clicks(this).map(VoidToUnit).throttleFirst(1, TimeUnit.SECONDS).subscribe {
                    val ctx = ui.ctx
                    // The dialog is not cancelable, so it stays up for the whole wait until the
                    // coroutine dismisses it.
                    val progressDialog = ctx.indeterminateProgressDialog("提交吐槽") {
                        setCancelable(false)
                    }.asReference()
                    async(UI) {
                        // delay suspends the coroutine without blocking the main thread, so the
                        // dialog keeps drawing for the two seconds.
                        delay(2, TimeUnit.SECONDS)
                        progressDialog().dismiss()
                        ctx.toast("吐槽成功")
                        // finish() runs only after the dialog is dismissed and the toast is shown,
                        // so the activity closes last.
                        ui.owner.finish()
                    }
                }
            }.lparams(width = wrapContent, height = wrapContent) {
                width = matchParent
                topMargin = dip(50)
                horizontalMargin = dip(30)
            }
        }
    }
}
