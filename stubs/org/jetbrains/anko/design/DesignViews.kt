// Stand-in for Anko design (not served by any registry): tabLayout / coordinatorLayout (0.10.x API).
package org.jetbrains.anko.design

import android.content.Context
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.TabLayout
import android.view.View
import android.view.ViewManager
import android.widget.FrameLayout
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.lparamsOf

/**
 * Only the width/height form of lparams is given here. Anko's version can also build lparams from
 * a Context with an AttributeSet or from existing LayoutParams.
 */
open class _CoordinatorLayout(ctx: Context) : CoordinatorLayout(ctx) {
    inline fun <T : View> T.lparams(
            width: Int = android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
            height: Int = android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
            init: CoordinatorLayout.LayoutParams.() -> Unit = {}
    ): T = lparamsOf(CoordinatorLayout.LayoutParams(width, height), init)
}

open class _TabLayout(ctx: Context) : TabLayout(ctx) {
    inline fun <T : View> T.lparams(
            width: Int = android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
            height: Int = android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
            init: FrameLayout.LayoutParams.() -> Unit = {}
    ): T = lparamsOf(FrameLayout.LayoutParams(width, height), init)
}

inline fun ViewManager.coordinatorLayout(theme: Int = 0): _CoordinatorLayout = coordinatorLayout(theme) {}
inline fun ViewManager.coordinatorLayout(theme: Int = 0, init: _CoordinatorLayout.() -> Unit): _CoordinatorLayout = ankoView({ _CoordinatorLayout(it) }, theme, init)

inline fun ViewManager.tabLayout(theme: Int = 0): _TabLayout = tabLayout(theme) {}
inline fun ViewManager.tabLayout(theme: Int = 0, init: _TabLayout.() -> Unit): _TabLayout = ankoView({ _TabLayout(it) }, theme, init)
