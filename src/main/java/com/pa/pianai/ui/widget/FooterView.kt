/*
 * A list footer that centers either a small spinner with a loading label or a "no more" label, and
 * the state property picks which one is visible. Both rows are built in init and placed at the
 * same centered spot, so the setter keeps one visible and hides the other.
 */
package com.pa.pianai.ui.widget

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import org.jetbrains.anko._RelativeLayout
import org.jetbrains.anko.dip
import org.jetbrains.anko.gray
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.opaque
import org.jetbrains.anko.progressBar
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.wrapContent

class FooterView(context: Context) : _RelativeLayout(context) {
	//region properties

	companion object {
		/**
		 * These are the state codes the setter recognises; any other value is stored but leaves
		 * both rows' visibility unchanged.
		 */
		val STATE_LOADING = 0
		var STATE_NO_MORE = 1
			private set
	}

	/**
	 * Defaults to loading, which matches init: the loading row is visible and the no-more row
	 * starts gone, because the setter does not run for this initial value.
	 */
	var state: Int = STATE_LOADING
		set(value) {
			field = value
			if (field == STATE_LOADING) {
				_loadingView.visibility = View.VISIBLE
				_noMoreView.visibility = View.GONE
			} else if (field == STATE_NO_MORE) {
				_loadingView.visibility = View.GONE
				_noMoreView.visibility = View.VISIBLE
			}
		}

	private lateinit var _loadingView: View
	private lateinit var _noMoreView: View

	init {
		layoutParams = ViewGroup.LayoutParams(matchParent, wrapContent)
		verticalPadding = dip(5)



		// A row holding a 20dp progress bar and a small gray label 4dp to its right.
		_loadingView = linearLayout {
			gravity = Gravity.CENTER_VERTICAL
			progressBar {
				layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent).apply {
					width = dip(20)
					height = width
				}
			}
			textView {
				text = "正在加载更多.."
				textSize = 12f
				textColor = 153.gray.opaque
				layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent).apply {
					leftMargin = dip(4)
				}
			}
		}.apply {
			layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent).apply {
				width = wrapContent
				height = width
				addRule(RelativeLayout.CENTER_IN_PARENT)
			}
		}

		// Starts hidden, so a new footer shows only the loading row until state is set to
		// STATE_NO_MORE.
		_noMoreView = linearLayout {
			visibility = View.GONE
			gravity = Gravity.CENTER_VERTICAL
			textView {
				text = "没有更多了"
				textSize = 12f
				textColor = 153.gray.opaque
				layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent).apply {
					leftMargin = dip(4)
				}
			}
		}.apply {
			layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent).apply {
				width = wrapContent
				height = width
				addRule(RelativeLayout.CENTER_IN_PARENT)
			}
		}
	}
}
