package com.pa.pianai.ui.widget

import android.content.Context
import android.support.v4.view.ViewPager
import android.view.MotionEvent
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.dip

/**
 * A ViewPager that, while isIntercept is set, tracks leftward drags, calls a registered callback
 * once per gesture, and does not intercept those moves.
 */
class MomentViewPager(context: Context) : ViewPager(context), AnkoLogger {
	private var _x = 0f
	private var _isIntercepting = false
	private var _onIntercept: (() -> Unit)? = null

	var isIntercept = false

	override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
		if (isIntercept) {
			when (ev.action) {
				MotionEvent.ACTION_MOVE -> {
					val dx = ev.x - _x
					if (dx < 0) {
						_x = ev.x
						// _x moves only on leftward steps. For example, with down at x=200, a move
						// to 195 gives -5 and nothing happens; a move to 180 then gives -15, which
						// is past -10dp at density 1, so the callback fires.
						if (dx < -dip(10) && !_isIntercepting) {
							_isIntercepting = true
							_onIntercept?.invoke()
						}
						return false
					}
				}
				MotionEvent.ACTION_DOWN -> {
					_x = ev.x
					_isIntercepting = false
				}
			}
		}

		return super.onInterceptTouchEvent(ev)
	}

	fun onIntercept(callback: () -> Unit) {
		_onIntercept = callback
	}
}
