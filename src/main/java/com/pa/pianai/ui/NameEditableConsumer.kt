/*
 * Filters a nickname as it is typed, removing disallowed characters from the live Editable and
 * cutting it to the builder's maxLength, with a toast for each kind of change.
 */
package com.pa.pianai.ui

import android.widget.Toast
import com.jakewharton.rxbinding2.widget.TextViewAfterTextChangeEvent
import io.reactivex.functions.Consumer

internal class NameEditableConsumer(val builder: NameDialogBuilder) : Consumer<TextViewAfterTextChangeEvent> {
    override fun accept(it: TextViewAfterTextChangeEvent) {
        it.editable()?.apply {
            val originLength = this.length
            // drop every character that is not a letter, digit or underscore
            this.forEachIndexed { index, char ->
                if (!(char.isLetterOrDigit() || char == '_')) {
                    this.delete(index, index + 1)
                }
            }
            // Comparing with the length saved before filtering shows whether anything was removed.
            if (this.length < originLength) {
                Toast.makeText(builder.context.ctx, "昵称仅能由字符,数字和下划线组成", Toast.LENGTH_SHORT)
                    .apply { show() }
            }
            if (this.length > builder.maxLength) {
                // Keeps only the first maxLength characters: with maxLength 10 and 13 characters,
                // positions 10 to 12 are deleted.
                this.delete(builder.maxLength, this.length)
                Toast.makeText(builder.context.ctx, "昵称不能超过${builder.maxLength}个字符", Toast.LENGTH_SHORT)
                    .apply { show() }
            }
        }
    }

}
