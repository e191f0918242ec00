package com.pa.pianai.ui

import android.support.v4.widget.NestedScrollView
import com.pa.pianai.R
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.px2dip
import org.jetbrains.anko.support.v4._NestedScrollView
import org.jetbrains.anko.withAlpha

/**
 * Maps the scroll offset to the toolbar's background alpha.
 */
internal class ToolbarAlphaScrollListener(
        private val scrollView: _NestedScrollView,
        private val ui: PersonalActivityUI,
        private val ankoContext: AnkoContext<*>
) : (NestedScrollView?, Int, Int, Int, Int) -> Unit {

    /**
     * scrollY is the vertical scroll offset in px. Alpha rises linearly to 0xff over the first 200dp,
     * e.g. 100dp gives 127.
     */
    override fun invoke(view: NestedScrollView?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        //setting alpha color by scroll
        val progress = (scrollView.context.px2dip(scrollY) / 200f * 0xff).toInt()
        // Past 200dp the toolbar stays fully opaque.
        val alpha = if (progress > 0xff) 0xff else progress
        //设置透明度
        ui._toolBar.backgroundColor = scrollView.resources.getColor(R.color.colorPrimary).withAlpha(alpha)
    }
}
