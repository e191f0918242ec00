/*
 * Adapts a five-argument Kotlin function to NestedScrollView.OnScrollChangeListener, passing every
 * scroll change straight through, so lambdas such as ToolbarAlphaScrollListener can be attached.
 */
package com.pa.pianai.ui

import android.support.v4.widget.NestedScrollView

class ScrollChangeListenerAdapter(
        private val function: (NestedScrollView?, Int, Int, Int, Int) -> Unit
) : NestedScrollView.OnScrollChangeListener {

    override fun onScrollChange(view: NestedScrollView?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        function.invoke(view, scrollX, scrollY, oldScrollX, oldScrollY)
    }
}
