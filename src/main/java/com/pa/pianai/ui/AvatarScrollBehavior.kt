/*
 * Stretches an avatar area while a NestedScrollView is pulled down past its top, then springs it
 * back. onStartNestedScroll accepts only NestedScrollView targets, onNestedScroll grows
 * ui._avatarLayout by half the unconsumed downward distance, and onStopNestedScroll animates any
 * extra height back to the initial dip height over 300 ms.
 */
package com.pa.pianai.ui

import android.animation.ValueAnimator
import android.support.design.widget.CoordinatorLayout
import android.support.v4.widget.NestedScrollView
import android.view.View
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko._RelativeLayout
import org.jetbrains.anko.design._CoordinatorLayout
import org.jetbrains.anko.dip

class AvatarScrollBehavior(
    private val layout: _CoordinatorLayout,
    private val ui: PersonalActivityUI,
    private val ankoContext: AnkoContext<*>
) : CoordinatorLayout.Behavior<_RelativeLayout>() {

    override fun onStartNestedScroll(
        coordinatorLayout: CoordinatorLayout, child: _RelativeLayout,
        directTargetChild: View, target: View, axes: Int
    ): Boolean {

        // Returning false for other targets means no further nested scroll callbacks reach this
        // behavior.
        return target is NestedScrollView
    }

    override fun onNestedScroll(
        coordinatorLayout: CoordinatorLayout, child: _RelativeLayout,
        target: View, dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int
    ) {

        if (target is NestedScrollView) {
            // stretch the avatar area while overscrolling downwards
            if (dyUnconsumed < 0) {
                ui._avatarLayout.apply {
                    val params = ui._avatarLayout.layoutParams
                    // dyUnconsumed is negative on a downward overscroll, so subtracting half of it
                    // grows the height: -40 px adds 20 px.
                    params.height -= dyUnconsumed / 2
                    layoutParams = params
                }
            }
        }
    }

    override fun onStopNestedScroll(coordinatorLayout: CoordinatorLayout, child: _RelativeLayout, target: View) {

        val layoutParams = ui._avatarLayout.layoutParams
        val curHeight = layoutParams.height
        // Converted from dip to px so it compares with layoutParams.height.
        val initHeight = layout.dip(ui.AVATAR_LAYOUT_HEIGHT)

        // animate the stretched avatar area back to its initial height
        if (curHeight > initHeight) {
            val animator = ValueAnimator.ofInt(ui._avatarLayout.layoutParams.height, layout.dip(ui.AVATAR_LAYOUT_HEIGHT))
            animator.apply {
                duration = 300
                addUpdateListener {
                    ui._avatarLayout.layoutParams = ui._avatarLayout.layoutParams.apply {
                        // Each frame writes the interpolated Int back through layoutParams so the
                        // view is laid out again.
                        height = animator.animatedValue.let { it as Int }
                    }
                }
            }.start()
        }
    }
}
