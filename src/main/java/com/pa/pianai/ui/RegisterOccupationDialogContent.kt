/*
 * Builds a free-text occupation dialog with a single-line input prefilled from the value view, a
 * length counter and a confirm button. Each edit is filtered in place to letters and digits and
 * cut to maxLength, with a toast for each case. The input and counter views are stored in the
 * builder's refs so later handlers can reach them, and confirm copies the text back and dismisses.
 */
package com.pa.pianai.ui

import android.graphics.Color
import android.view.Gravity
import android.view.ViewManager
import com.jakewharton.rxbinding2.view.clicks
import com.jakewharton.rxbinding2.widget.afterTextChangeEvents
import com.jakewharton.rxbinding2.widget.textChanges
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.dip
import org.jetbrains.anko.editText
import org.jetbrains.anko.gray
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.opaque
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.toast
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.wrapContent

class RegisterOccupationDialogContent(private val builder: RegisterOccupationDialogBuilder): (ViewManager) -> Unit{
    override fun invoke(manager: ViewManager) {
        manager.verticalLayout{
            gravity = Gravity.END
            horizontalPadding = dip(10)
            verticalPadding = dip(10)
            textView{
                text="职业设置"
                textSize = 18.0f
                textColor = Color.BLACK
                leftPadding=dip(2)
            }
            // Storing the EditText in the shared ref lets the counter's initial text and the
            // confirm handler read it later.
            builder.inputView.element = editText{
                hint="请输入职业"
                textSize=16.0f
                textColor=Color.BLACK
                setText(builder.valueView.text)
                singleLine = true
                afterTextChangeEvents().subscribe {
                    val str = it.editable()
                    if (str != null) {
                        with(str) {
                            // The length before filtering is kept so the check below can tell
                            // whether any character was removed.
                            val length = this.length
                            // Drop every character that is neither a letter nor a digit
                            forEachIndexed { index, ch ->
                                if (!Character.isLetterOrDigit(ch)) {
                                    this.delete(index, index + 1)
                                }
                            }
                            if (this.length < length) {
                                builder.context.ctx.toast("职业仅能由字符,数字组成")
                            }
                            // Truncation runs after filtering, so with maxLength 12 and 15 valid
                            // characters, delete(12, 15) removes the last three.
                            if (this.length > builder.maxLength) {
                                delete(builder.maxLength, this.length)
                                builder.context.ctx.toast("职业不能超过${builder.maxLength}个字符")
                            }
                        }
                    }
                }
                // textChanges emits the current text on subscription, before wordsLimitView is
                // assigned below, so the safe call skips that first update.
                textChanges().subscribe {
                    builder.wordsLimitView.element?.text = "${it.length}/12"
                }
            }.lparams{
                width = matchParent
                height = wrapContent
                topMargin = dip(5)
            }
            builder.wordsLimitView.element = textView{
                // inputView is already set here, so a five-character prefilled value with
                // maxLength 12 shows "5/12".
                text = "${builder.inputView.element?.length() ?: 0}/${builder.maxLength}"
                textSize=12f
                textColor = 159.gray.opaque
            }.lparams{
                width = wrapContent
                height = wrapContent
            }
            textView {
                text = "确定"
                textSize= 14f
                // throttleFirst drops further taps within one second of the first, so a double tap
                // runs confirm once.
                clicks().throttleFirst(1,TimeUnit.SECONDS).subscribe {
                    builder.valueView.text = builder.inputView.element?.text
                    builder.ui._userInfo.occupation = builder.valueView.text?.toString()
                    builder.dialog.element?.dismiss()
                }
            }.lparams{
                width = dip(45)
                height = dip(30)
                topMargin = dip(5)
            }
        }
    }
}
