/*
 * Feeds a RecyclerView an endless, repeating list of single-line text rows parsed as HTML.
 * getItemCount reports Integer.MAX_VALUE for any non-empty list, and onBindViewHolder maps each
 * position back into the list with a modulo, so scrolling never reaches an end.
 */
package com.pa.pianai.ui.adapter

import android.content.Context
import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.jetbrains.anko.*

class AutoScrollTextAdapter(val context: Context, val itemList: List<String>) : RecyclerView.Adapter<AutoScrollTextAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AutoScrollTextAdapter.ViewHolder {
        return ViewHolder(context.UI {
            textView {
                textSize = 12f
                textColor = Color.BLACK
                singleLine = true
            }
        }.view)
    }

    override fun onBindViewHolder(holder: AutoScrollTextAdapter.ViewHolder, position: Int) {
        if (itemList.isEmpty()) {
            return
        }
        // With 3 items, position 7 shows itemList[1].
        holder.apply(itemList[position % itemList.size])
    }

    override fun getItemCount(): Int {
        if (itemList.isEmpty()) {
            // With an empty list no row is ever bound, so the modulo above never runs with a size
            // of zero.
            return 0
        }
        return Integer.MAX_VALUE
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view), AnkoLogger {

        fun apply(str: String) {
            (itemView as? TextView)?.text = Html.fromHtml(str)
        }
    }
}
