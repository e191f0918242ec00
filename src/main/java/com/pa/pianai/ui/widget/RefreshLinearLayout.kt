package com.pa.pianai.ui.widget

import android.content.Context
import android.support.v4.view.NestedScrollingParent
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

class RefreshLinearLayout(ctx: Context) : _LinearLayout(ctx), NestedScrollingParent, AnkoLogger {
	//region Properties

	private lateinit var _header: View

	init {
		// The header is created in init, so it is the first child, above anything added later.
		_header = relativeLayout {
			textView {
				text = "释放刷新"
				layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent).apply {
					addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
					addRule(RelativeLayout.CENTER_HORIZONTAL)
				}
			}
		}.apply {
			layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent).apply {
				width = matchParent
				// Starts collapsed; nested scrolling grows it from 0.
				height = 0
			}
		}
	}

	//endregion

	//region NestedScrollingParent
	override fun onStartNestedScroll(child: View, target: View, nestedScrollAxes: Int): Boolean {
		// Accepts nested scrolls on every axis from any child.
		return true
	}

	override fun onNestedScroll(target: View, dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int) {
		val lp = _header.layoutParams
		// Only the unconsumed dy changes the height, never below 0. For example, an unconsumed dy
		// of -30 adds 30px, and a positive dy shrinks the header.
		lp.height = maxOf(0, lp.height - dyUnconsumed)
		_header.layoutParams = lp
	}

	override fun onStopNestedScroll(child: View) {
		super.onStopNestedScroll(child)
		// Collapses the header once the scroll ends.
		val lp = _header.layoutParams
		lp.height = 0
		_header.layoutParams = lp
	}
	//endregion
}
