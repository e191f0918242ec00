/*
 * Builds the content of a signature-editing alert dialog for MineInfoActivity: a title, an
 * EditText prefilled from valueView, a length counter and a confirm label. The three Ref.ObjectRef
 * fields are shared mutable cells. invoke stores the created EditText and counter in two of them,
 * and this builder is handed to the text, counter and save consumers so they can reach those views
 * and maxLength. invoke must run, through AlertBuilder.customView, before anything reads inputView
 * or wordsLimitView, since neither is set before then.
 */
package com.pa.pianai.ui

import android.content.DialogInterface
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.jakewharton.rxbinding2.view.clicks
import com.pa.pianai.app.activity.MineInfoActivity
import com.jakewharton.rxbinding2.widget.afterTextChangeEvents
import com.jakewharton.rxbinding2.widget.textChanges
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

class AutographDialogBuilder(
    val ankoContext: AnkoContext<MineInfoActivity>,
    val inputView: Ref.ObjectRef<EditText?>,
    val valueView: TextView,
    val maxLength: Int,
    val wordsLimitView: Ref.ObjectRef<TextView?>,
    val dialog: Ref.ObjectRef<DialogInterface?>
) : Function1<AlertBuilder<out DialogInterface>, Unit> {
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.customView {
            verticalLayout {
                // END gravity pushes the children narrower than the layout, the counter and the
                // confirm label, to the trailing edge, while the match-parent EditText fills the
                // width.
                gravity = Gravity.END
                context.dip(10).let {
                    padding = it
                }

                textView {
                    text = "签名设置"
                    textSize = 18f
                    textColor = Color.BLACK
                    paint.isFakeBoldText = true
                    leftPadding = context.dip(2)
                }

                // The EditText is published through inputView so code outside this lambda can read
                // its text later, and it starts with the signature currently shown in valueView.
                inputView.element = editText {
                    hint = "请输入签名"
                    textSize = 16f
                    textColor = Color.BLACK
                    setText(valueView.text)

                    // Every edit is delivered to two consumers that receive this builder, so they
                    // can work with inputView, wordsLimitView and maxLength.
                    afterTextChangeEvents().subscribe(AutographTextWatcherConsumer(this@AutographDialogBuilder))
                    textChanges().subscribe(AutographWordsLimitConsumer(this@AutographDialogBuilder))

                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        width = matchParent
                        height = wrapContent
                        topMargin = context.dip(5)
                    }
                }

                wordsLimitView.element = textView {
                    // The counter takes its starting value straight from the EditText, which
                    // already holds the prefilled text: a 5-character signature with maxLength 30
                    // reads 5/30, and it would read 0/30 if inputView were still null.
                    text = "${inputView.element?.length() ?: 0}/$maxLength"
                    textSize = 12f
                    textColor = 159.gray.opaque
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        width = wrapContent
                        height = wrapContent
                    }
                }

                textView {
                    text = "确定"
                    textSize = 14f
                    // throttleFirst lets the first tap through and drops further taps for one
                    // second, so a quick double tap starts the save consumer only once.
                    clicks().throttleFirst(1L, TimeUnit.SECONDS)
                        .subscribe(AutographSaveConsumer(this@AutographDialogBuilder))
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        width = context.dip(45)
                        height = context.dip(30)
                        topMargin = context.dip(5)
                    }
                }
            }
        }
    }
}
