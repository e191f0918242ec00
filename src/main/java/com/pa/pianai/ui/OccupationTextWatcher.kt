/*
 * Cleans each edit of the occupation input in place, stripping non-letters and non-digits and then
 * cutting text beyond maxLength, with a toast for each.
 */
package com.pa.pianai.ui

import android.widget.Toast

import com.jakewharton.rxbinding2.widget.TextViewAfterTextChangeEvent

import io.reactivex.functions.Consumer

class OccupationTextWatcher(private val content: OccupationDialogContent):Consumer<TextViewAfterTextChangeEvent>{
    override fun accept(t: TextViewAfterTextChangeEvent) {
        t.editable()?.let {editable ->
            val len = editable.length
            val kept = editable.filter { Character.isLetterOrDigit(it) }
            if (kept.length<len){
                // Replacing fires a nested event on the same editable: with maxLength 5,
                // "ab-cdefg" becomes "abcdefg", the nested pass cuts it to "abcde", and the check
                // below then finds nothing.
                editable.replace(0, len, kept)
                Toast.makeText(content.builder.context.ctx,"职业仅能由字符,数字组成",Toast.LENGTH_SHORT).show()
            }
            //限制字符长度
            if (editable.length>content.builder.maxLength){
                editable.delete(content.builder.maxLength,editable.length)
                Toast.makeText(content.builder.context.ctx,"职业不能超过${content.builder.maxLength}个字符",Toast.LENGTH_SHORT).show()
            }
        }
    }

}
