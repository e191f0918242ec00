/*
 * Builds the nickname dialog body: a title, an input box prefilled with the current name, a live
 * length counter and a confirm text. The input box and the counter are published through the
 * builder's ObjectRef holders so that the listeners can reach each other's views. The confirm
 * click reads the input, copies it into the registration UI and dismisses the dialog held in the
 * builder's dialog ref. On every edit the input is filtered to letters and underscores and cut to
 * maxLength.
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
import org.jetbrains.anko.hintTextColor
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.opaque
import org.jetbrains.anko.padding
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.toast
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

class NameDialogContent(private val builder: RegisterNameDialogBuilder) : (ViewManager) -> Unit {
    override fun invoke(receiver: ViewManager) {
        with(receiver) {
            verticalLayout {
                // END gravity pushes the wrap-width counter and the 45dp confirm view to the
                // trailing edge, while the full-width input fills the row.
                gravity = Gravity.END
                padding = dip(10)
                textView {
                    text = "昵称设置"
                    textSize = 18f
                    textColor = Color.BLACK
                    leftPadding = dip(2)
                }
                // Stored in the shared ref so that the counter setup and the confirm click can
                // read the input later.
                builder.inputView.element = editText {
                    hint = "昵称仅支持汉字和英文"
                    hintTextColor = 0xCC.gray.opaque
                    textSize = 16f
                    textColor = Color.BLACK
                    setText(builder.ui._nameView.text)
                    singleLine = true

                    (afterTextChangeEvents())
                        .subscribe {
                            // Each edit drops characters that are neither letters nor underscores,
                            // then trims the text to maxLength and shows a toast; with maxLength
                            // 10, a 12-letter paste keeps the first 10.
                            val editable = it.editable()
                            if (editable != null) {
                                editable.forEachIndexed { i, c ->
                                    if (!Character.isLetter(c) && c != '_') {
                                        editable.delete(i, i + 1)
                                    }
                                }
                                if (editable.length > builder.maxLength) {
                                    editable.delete(builder.maxLength, editable.length)
                                    builder.ankoContext.ctx.toast("昵称不能超过${builder.maxLength}个字符")
                                }
                            }
                        }
                    (textChanges())
                        .subscribe {
                            // The safe call covers emissions that arrive before the counter view
                            // is assigned below; for example, 4 characters with maxLength 12 show
                            // "4/12".
                            builder.wordsLimitView.element?.text = "${it.length}/${builder.maxLength}"
                        }
                }.lparams {
                    width = matchParent
                    height = wrapContent
                    topMargin = dip(5)
                }
                builder.wordsLimitView.element = textView {
                    // Sets the starting count from the prefilled text, because the counter did not
                    // exist yet when the input first reported its text.
                    text = "${builder.inputView.element.length()}/${builder.maxLength}"
                    textSize = 12f
                    textColor = 0x9F.gray.opaque
                }.lparams {
                    width = wrapContent
                    height = wrapContent
                }
                textView {
                    text = "确定"
                    textSize = 14f
                    // Runs with the registration UI as receiver so that _nameView and _userInfo
                    // resolve against it; any tap within one second of an accepted tap is dropped.
                    builder.ui.run {
                        (clicks())
                            .throttleFirst(1, TimeUnit.SECONDS)
                            .subscribe {
                                // Empty input only shows a toast and keeps the dialog open;
                                // otherwise the text goes to the name view and the user info, and
                                // the dialog is dismissed if one is stored in the ref.
                                if (builder.inputView.element?.text.isNullOrEmpty()) {
                                    builder.ankoContext.ctx.toast("昵称不能为空")
                                } else {
                                    _nameView.text = builder.inputView.element?.text
                                    _userInfo.name = _nameView.text.toString()
                                    builder.dialog.element?.dismiss()
                                }
                            }
                    }
                }.lparams {
                    width = dip(45)
                    height = dip(30)
                    topMargin = dip(5)
                }
            }
        }
    }
}
