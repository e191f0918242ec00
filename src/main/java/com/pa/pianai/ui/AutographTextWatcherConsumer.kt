/*
 * Filters the signature after each text change. It deletes letters, digits and the listed numeral
 * characters. When the text is longer than ui.maxLength, it trims the text to that length and
 * shows a toast.
 */
package com.pa.pianai.ui

import com.jakewharton.rxbinding2.widget.TextViewAfterTextChangeEvent
import io.reactivex.functions.Consumer
import kotlin.text.Regex
import org.jetbrains.anko.toast

class AutographTextWatcherConsumer(val ui: AutographDialogBuilder) :
        Consumer<TextViewAfterTextChangeEvent> {
    override fun accept(t: TextViewAfterTextChangeEvent?) {
        // The event is treated as non-null, so a null event throws.
        t!!.run {
            // With no Editable there is nothing to filter.
            val editVal = editable() ?: return
            // strip letters, digits and numeral characters from the signature
            val numerals = Regex("[0-9a-zA-Z一二三四五六七八九零壹贰叁肆伍陆柒捌玖①②③④⑤⑥⑦⑧⑨⑩⊙]")
            for ((i, v) in editVal.withIndex())
                if (Character.isLowerCase(v) || Character.isUpperCase(v) || Character.isDigit(v) || numerals.matches(
                                v.toString()
                        ))
                    editVal.delete(i, i + 1)
            // For example, with maxLength 30 and 34 characters, indices 30 to 33 are deleted,
            // leaving 30, and the toast quotes the limit.
            if (editVal.length > ui.maxLength)
                editVal.delete(ui.maxLength, editVal.length).apply {
                    ui.ankoContext.ctx.toast("签名不能超过${ui.maxLength}个字符")
                }
        }
    }

}
