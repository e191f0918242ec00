/*
 * Builds the charge alert's body: a centred message taken from the builder's content, a one-pixel
 * divider, then a row of two equal-width buttons separated by a vertical divider. Both buttons
 * close the dialog held in the builder's shared reference, and the second one also opens
 * ChargeActivity from the builder's activity. The activity must fill that reference before a tap
 * arrives, or the tap will not cancel anything.
 */
package com.pa.pianai.app.activity

import android.graphics.Color
import android.view.Gravity
import android.view.ViewManager
import com.jakewharton.rxbinding2.view.clicks
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.dip
import org.jetbrains.anko.gray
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

internal class ChargeDialogCustomView(val builder: AlertChargeDialogBuilder)
    : ((ViewManager) -> Unit) {

    override fun invoke(manager: ViewManager) {
        manager.verticalLayout {
            textView(builder.content) {
                gravity = Gravity.CENTER
                textSize = 16f
                textColor = Color.BLACK
                verticalPadding = dip(20)
            }.lparams(width = matchParent, height = wrapContent)
            view {
                backgroundColor = 170.gray.opaque
            }.lparams(width = matchParent, height = 1)
            linearLayout {
                textView("舍不得") {
                    gravity = Gravity.CENTER
                    textSize = 14f
                    textColor = 170.gray.opaque
                    verticalPadding = dip(10)
                    // throttleFirst lets the first click through and drops any further clicks in
                    // the next second, so a quick double tap acts only once.
                    clicks()
                            .throttleFirst(1, TimeUnit.SECONDS)
                            .subscribe {
                                // If the shared reference has not been set yet, the safe call
                                // skips the cancel and the dialog stays open.
                                builder.dialog.element?.cancel()
                            }
                }.lparams(width = 0) { weight = 1f }
                view {
                    backgroundColor = 170.gray.opaque
                }.lparams(width = 1, height = matchParent)
                textView("去充值") {
                    gravity = Gravity.CENTER
                    textSize = 14f
                    textColor = 4149685.opaque
                    verticalPadding = dip(10)
                    clicks()
                            .throttleFirst(1, TimeUnit.SECONDS)
                            .subscribe {
                                builder.dialog.element?.cancel()
                                // This runs after cancel, so the dialog is already dismissed when
                                // ChargeActivity is started.
                                builder.activity.startActivity<ChargeActivity>()
                            }
                }.lparams(width = 0) { weight = 1f }
            }
        }
    }
}
