package com.pa.pianai.ui

import android.support.v4.widget.NestedScrollView

/**
 * Lets a plain Kotlin function serve as NestedScrollView's scroll listener.
 */
class ScrollChangeListenerAdapter(
        private val function: (NestedScrollView?, Int, Int, Int, Int) -> Unit
) : NestedScrollView.OnScrollChangeListener {

    override fun onScrollChange(p0: NestedScrollView?, p1: Int, p2: Int, p3: Int, p4: Int) {
        function.invoke(p0, p1, p2, p3, p4)
    }
}
