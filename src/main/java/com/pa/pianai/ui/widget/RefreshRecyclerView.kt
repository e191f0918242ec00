package com.pa.pianai.ui.widget

import android.content.Context
import android.support.v7.widget.RecyclerView
import org.jetbrains.anko.AnkoLogger

/**
 * A RecyclerView that reports scroll distance it could not consume to an optional listener before
 * the normal nested-scroll dispatch.
 */
class RefreshRecyclerView(context: Context) : RecyclerView(context), AnkoLogger {
	//region

	fun onOverScrolled(listener: ((Int, Int) -> Unit)?) {
		_onOverScrolled = listener
	}

	private var _onOverScrolled: ((Int, Int) -> Unit)? = null
	//endregion

	override fun dispatchNestedScroll(dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int, offsetInWindow: IntArray?): Boolean {
		// The listener gets (dxUnconsumed, dyUnconsumed) only when either value is nonzero;
		// passing null to onOverScrolled stops the reports.
		if (dxUnconsumed != 0 || dyUnconsumed != 0) {
			_onOverScrolled?.invoke(dxUnconsumed, dyUnconsumed)
		}
		return super.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow)
	}
}
