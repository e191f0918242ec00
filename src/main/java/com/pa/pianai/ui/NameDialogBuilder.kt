/*
 * Builds the body of a nickname dialog: a bold title, a single-line input pre-filled from
 * valueView, a length counter and a confirm button. The builder is handed to an AlertBuilder as a
 * function, and invoke publishes the input and counter views through the Ref holders. The
 * consumers subscribed on the input are given this builder so they can reach those views. A
 * confirmed, non-empty input is written to valueView and to the owning activity's infoMap under
 * "name", and then the dialog held in the dialog Ref is dismissed.
 */
package com.pa.pianai.ui

import android.content.DialogInterface
import android.graphics.Color
import android.view.Gravity
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.jakewharton.rxbinding2.internal.VoidToUnit
import com.jakewharton.rxbinding2.view.RxView
import com.jakewharton.rxbinding2.widget.RxTextView

import com.pa.pianai.app.activity.MineInfoActivity

import java.util.concurrent.TimeUnit

import kotlin.jvm.internal.Ref

import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.customView
import org.jetbrains.anko.dip
import org.jetbrains.anko.editText
import org.jetbrains.anko.gray
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.opaque
import org.jetbrains.anko.padding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

/**
 * The Ref holders act as shared slots: invoke fills inputView and wordsLimitView, while dialog
 * must be filled by the caller once the alert exists, because confirm dismisses only what that Ref
 * holds.
 */
class NameDialogBuilder(val context: AnkoContext<MineInfoActivity>,
                        private val inputView:Ref.ObjectRef<EditText?>,
                        private val valueView:TextView,
                        val maxLength:Int,
                        val wordsLimitView:Ref.ObjectRef<TextView?>,
                        private val dialog:Ref.ObjectRef<DialogInterface?>): (AlertBuilder<DialogInterface>) -> Unit {

    override fun invoke(builder: AlertBuilder<DialogInterface>) {
        builder.customView {
            verticalLayout {
                gravity = Gravity.END
                padding = dip(10)
                textView {
                    text = "昵称设置"
                    textSize = 18f
                    textColor = Color.BLACK
                    paint.isFakeBoldText = true
                    leftPadding = dip(2)
                }
                inputView.element = editText {
                    hint = "请输入昵称"
                    textSize = 16f
                    textColor = Color.BLACK
                    // The text is set before the subscriptions below, so the input already holds
                    // the current value when they attach.
                    setText(valueView.text)
                    setSingleLine()
                    RxTextView.afterTextChangeEvents(this)
                            .subscribe(NameEditableConsumer(this@NameDialogBuilder))
                    RxTextView.textChanges(this)
                            .subscribe(NameWordsConsumer(this@NameDialogBuilder))
                }.lparams {
                    width = matchParent
                    height = wrapContent
                    topMargin = dip(5)
                }
                // Stored so the counter on the input can update it. It starts at the pre-filled
                // text's length.
                wordsLimitView.element = textView {
                    text = "${inputView.element?.length() ?: 0}/${maxLength}"
                    textSize = 12f
                    textColor = 159.gray.opaque
                }.lparams {
                    width = wrapContent
                    height = wrapContent
                }
                textView {
                    text = "确定"
                    textSize = 14f
                    // throttleFirst lets the first click through and drops any others within the
                    // next second, so a quick double tap saves only once.
                    RxView.clicks(this)
                            .map(VoidToUnit)
                            .throttleFirst(1,TimeUnit.SECONDS)
                            .subscribe {
                                // An empty or unset input only shows a toast; the dialog stays
                                // open and nothing is stored.
                                if (inputView.element?.text.isNullOrEmpty()){
                                    Toast.makeText(this@NameDialogBuilder.context.ctx,"昵称不能为空",Toast.LENGTH_SHORT).show()
                                }else{
                                    val value = inputView.element?.text?.toString()?:""
                                    valueView.text = value
                                    // The activity's infoMap gets the same value under "name",
                                    // keeping it in step with the shown text.
                                    this@NameDialogBuilder.context.owner.infoMap.put("name",value)
                                    dialog.element?.dismiss()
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
