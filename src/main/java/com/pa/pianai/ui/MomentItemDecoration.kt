/*
 * Spaces and paints gray separators beneath every row of a RecyclerView. getItemOffsets reserves
 * dividerHeight pixels under each child, and onDraw later fills exactly that gap with the shared
 * drawable. Both methods read the same dividerHeight, so the painted strip and the reserved gap
 * stay equal.
 */
package com.pa.pianai.ui

import android.graphics.Canvas
import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View
import org.jetbrains.anko.dip
import org.jetbrains.anko.recyclerview.v7._RecyclerView

class MomentItemDecoration(private val recyclerView: _RecyclerView) : RecyclerView.ItemDecoration() {
    /**
     * Defaults to 3 dp converted to pixels; changing it changes both the gap and the strip.
     */
    var dividerHeight = recyclerView.context.dip(3)
    /**
     * Built on first draw, then reused for every child by moving its bounds.
     */
    private val _divider by lazy(DividerColorProvider)
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView?, state: RecyclerView.State?) {
        // Room below each child for its divider, so the next child does not cover it.
        outRect.set(0, 0, 0, dividerHeight)
    }
    override fun onDraw(c: Canvas, parent: RecyclerView?, state: RecyclerView.State?) {
        if (parent == null) return
        val left = parent.paddingLeft
        val right = parent.width - parent.paddingRight

        val childCount = parent.childCount
        for (i in 0 until childCount) {
            val child = parent.getChildAt(i)

            val params = child.layoutParams as RecyclerView.LayoutParams

            // Divider is drawn right below each child
            val top = child.bottom + params.bottomMargin
            val bottom = top + dividerHeight
            _divider.setBounds(left, top, right, bottom)
            _divider.draw(c)
        }
    }
}
