package com.pa.pianai.ui.widget.circlerefresh

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout

/**
 * Pull-to-refresh container. Pulling down while the target (set with [setUpWithTarget], else the
 * first child) is scrolled to its top moves the content down and shows a circle; released past
 * the threshold, it stays open and calls [OnCircleRefreshListener.refreshing] once, until
 * [finishRefreshing] closes it and calls [OnCircleRefreshListener.completeRefresh].
 */
open class CircleRefreshLayout @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    interface OnCircleRefreshListener {
        fun completeRefresh()

        fun refreshing()
    }

    private val density = context.resources.displayMetrics.density
    private val threshold = 64 * density
    private val maxPull = 120 * density
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#FF4081")
        style = Paint.Style.STROKE
        strokeWidth = 3 * density
    }
    private val arc = RectF()

    private var listener: OnCircleRefreshListener? = null
    private var target: View? = null
    private var isRefreshing = false
    private var pull = 0f
    private var downY = 0f
    private var dragging = false
    private var animator: ValueAnimator? = null

    init {
        setWillNotDraw(false)
    }

    fun setOnRefreshListener(listener: OnCircleRefreshListener) {
        this.listener = listener
    }

    /** The scrolling child: a pull starts only while it cannot scroll further up. */
    fun setUpWithTarget(target: View) {
        this.target = target
    }

    fun finishRefreshing() {
        if (!isRefreshing) return
        isRefreshing = false
        animatePull(0f)
        listener?.completeRefresh()
    }

    private fun canTargetScrollUp(): Boolean {
        val view = target ?: (if (childCount > 0) getChildAt(0) else null) ?: return false
        return view.canScrollVertically(-1)
    }

    /** Starts a pull on a downward move past the touch slop while the target is at its top. */
    private fun startsPull(ev: MotionEvent): Boolean {
        if (!dragging && isEnabled && !isRefreshing && ev.y - downY > touchSlop && !canTargetScrollUp()) {
            dragging = true
            downY = ev.y
        }
        return dragging
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downY = ev.y
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> return startsPull(ev)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> dragging = false
        }
        return false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            // No child took the touch (e.g. an empty list): follow it here.
            MotionEvent.ACTION_DOWN -> {
                downY = event.y
                dragging = false
                return isEnabled && !isRefreshing
            }
            MotionEvent.ACTION_MOVE -> if (startsPull(event)) {
                setPull(Math.max(0f, Math.min((event.y - downY) / 2, maxPull)))
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (dragging) {
                dragging = false
                if (pull >= threshold && event.actionMasked == MotionEvent.ACTION_UP) {
                    isRefreshing = true
                    animatePull(threshold)
                    listener?.refreshing()
                } else {
                    animatePull(0f)
                }
            }
        }
        return true
    }

    private fun setPull(value: Float) {
        pull = value
        for (i in 0 until childCount) getChildAt(i).translationY = value
        invalidate()
    }

    private fun animatePull(to: Float) {
        animator?.cancel()
        animator = ValueAnimator.ofFloat(pull, to).apply {
            duration = 250
            interpolator = DecelerateInterpolator()
            addUpdateListener { setPull(it.animatedValue as Float) }
            start()
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (pull <= 0f) return
        // A ring that closes as the pull nears the threshold and spins while refreshing.
        val radius = Math.min(pull, threshold) / 4
        val cx = width / 2f
        val cy = pull / 2
        arc.set(cx - radius, cy - radius, cx + radius, cy + radius)
        if (isRefreshing) {
            val start = (System.currentTimeMillis() % 1000) * 360f / 1000
            canvas.drawArc(arc, start, 270f, false, paint)
            postInvalidateOnAnimation()
        } else {
            canvas.drawArc(arc, -90f, 360f * Math.min(1f, pull / threshold), false, paint)
        }
    }

    override fun onDetachedFromWindow() {
        animator?.cancel()
        super.onDetachedFromWindow()
    }
}
