/*
 * Item decoration that leaves a strip below every list item and paints it flat gray.
 * getItemOffsets makes the gap and onDraw fills it, and both read dividerHeight, so changing that
 * field resizes both.
 */
package com.pa.pianai.ui

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.support.v7.widget.RecyclerView
import android.view.View

import org.jetbrains.anko.dip
import org.jetbrains.anko.forEachChild
import org.jetbrains.anko.gray
import org.jetbrains.anko.opaque
import org.jetbrains.anko.recyclerview.v7._RecyclerView

/**
 * Draws a light gray divider below each item of the list.
 */
internal class RecentDividerDecoration(
    private val recyclerView: _RecyclerView
) : RecyclerView.ItemDecoration() {
    /**
     * Built on first draw and reused for every child by resetting its bounds.
     */
    private val _divider by lazy {
        ColorDrawable(236.gray.opaque)
    }

    var dividerHeight = recyclerView.dip(3)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView?, state: RecyclerView.State?) {
        // Room below each item for its divider, so the next item does not cover it.
        outRect.set(0, 0, 0, dividerHeight)
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView?, state: RecyclerView.State?) {
        if (parent == null) {
            return
        }

        val left = parent.paddingLeft
        val right: Int = parent.width - parent.paddingRight
        // Only children currently attached are painted. The strip starts below the child's bottom
        // margin: a child ending at 500 px with no margin and a 9 px height gets a divider from
        // 500 to 509.
        parent.forEachChild {
            val params = it.layoutParams as RecyclerView.LayoutParams
            val top: Int = it.bottom + params.bottomMargin
            val bottom = top + dividerHeight
            _divider.setBounds(left, top, right, bottom)
            _divider.draw(canvas)
        }
    }
}
