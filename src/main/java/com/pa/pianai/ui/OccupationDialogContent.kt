/*
 * Builds the free-text occupation editor: a bold title, a single-line field prefilled from the
 * builder's valueView, a character counter and a confirm label. The field and counter are stored
 * in the builder's ObjectRef holders, so the text watcher, counter and confirm handlers, which all
 * receive this content, can reach them. Two RxTextView streams watch the field, and confirm clicks
 * pass through a one-second throttle.
 */
package com.pa.pianai.ui

import android.graphics.Color
import android.view.Gravity
import android.view.ViewManager
import com.jakewharton.rxbinding2.internal.VoidToUnit
import com.jakewharton.rxbinding2.view.RxView
import com.jakewharton.rxbinding2.widget.RxTextView
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.dip
import org.jetbrains.anko.editText
import org.jetbrains.anko.gray
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.opaque
import org.jetbrains.anko.padding
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

class OccupationDialogContent(val builder: OccupationDialogBuilder) : (ViewManager) -> Unit {
    override fun invoke(manager: ViewManager) {
        manager.verticalLayout {
            // Aligns the wrap-width counter and the fixed-width confirm label to the end edge.
            gravity = Gravity.END
            padding = dip(10)

            textView {
                text = "职业设置"
                textSize = 18f
                textColor = Color.BLACK
                paint.isFakeBoldText = true
                leftPadding = dip(2)
            }

            val input = editText {
                hint = "请输入职业"
                textSize = 16f
                textColor = Color.BLACK
                // Copies the value currently shown on the profile screen, so editing starts from
                // it.
                setText(builder.valueView.text)
                singleLine = true
            }.lparams(matchParent, wrapContent) {
                topMargin = dip(5)
            }
            // Published before any subscription so handlers can read the field.
            builder.inputView.element = input

            builder.wordsLimitView.element = textView {
                // Starts at 0 whatever the prefill is; the handler below gets the current text
                // when it subscribes.
                text = "0/" + builder.maxLength
                textSize = 12F
                textColor = 0x9f.gray.opaque
            }.lparams(wrapContent, wrapContent) {}
            // Subscribed once the counter view is set, so the first emission shows the prefill.
            RxTextView.afterTextChangeEvents(input).subscribe(OccupationTextWatcher(this@OccupationDialogContent))
            // textChanges emits the current text at once on subscribe, then each edit.
            RxTextView.textChanges(input).subscribe(OccupationCounter(this@OccupationDialogContent))

            textView {
                text = "确定"
                textSize = 14f
                // throttleFirst lets the first click through and drops others within one second,
                // so a double tap reaches OccupationConfirm once.
                RxView.clicks(this).map(VoidToUnit).throttleFirst(1, TimeUnit.SECONDS).subscribe(OccupationConfirm(this@OccupationDialogContent))
            }.lparams(dip(45), dip(30)) {
                topMargin = dip(5)
            }
        }
    }
}
