/*
 * Draws a light gray strip of fixed height just below each attached child of a RecyclerView. The
 * strip spans the parent's width inside its horizontal padding.
 */
package com.pa.pianai.ui

import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.support.v7.widget.RecyclerView
import org.jetbrains.anko.dip
import org.jetbrains.anko.gray
import org.jetbrains.anko.opaque
import org.jetbrains.anko.recyclerview.v7._RecyclerView

class RecyclerDividerDecoration(val recyclerView: _RecyclerView): RecyclerView.ItemDecoration() {

    /**
     * Three dip converted to pixels with the list's context; can be changed after construction.
     */
    var dividerHeight = recyclerView.context.dip(3)

    private val _divider by lazy {
        // Created once on first draw and reused for every child by resetting its bounds.
        ColorDrawable(236.gray.opaque)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView?, state: RecyclerView.State?) {
        if (parent == null) {
            return
        }

        val left = parent.paddingLeft

        val right = parent.width - parent.paddingRight

        // Only attached children are drawn; with no children the range 0..-1 is empty.
        for (i in 0..(parent.childCount - 1)) {
            val child = parent.getChildAt(i)

            val params = child.layoutParams as RecyclerView.LayoutParams

            // For a child bottom of 200, margin 0 and height 9, the strip covers 200 to 209.
            val top = child.bottom + params.bottomMargin
            val bottom = top + dividerHeight

            _divider.setBounds(left, top, right, bottom)
            _divider.draw(c)
        }
    }

}
