// Stand-in for Anko support-v4 (not served by any registry): views, wrappers and listeners (0.10.x API).
package org.jetbrains.anko.support.v4

import android.content.Context
import android.support.v4.app.FragmentTabHost
import android.support.v4.view.ViewPager
import android.support.v4.widget.NestedScrollView
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.view.ViewManager
import android.widget.FrameLayout
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.lparamsOf

open class _NestedScrollView(ctx: Context) : NestedScrollView(ctx) {
    inline fun <T : View> T.lparams(
            width: Int = android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
            height: Int = android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
            init: FrameLayout.LayoutParams.() -> Unit = {}
    ): T = lparamsOf(FrameLayout.LayoutParams(width, height), init)
}

open class _FragmentTabHost(ctx: Context) : FragmentTabHost(ctx) {
    inline fun <T : View> T.lparams(
            width: Int = android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
            height: Int = android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
            init: FrameLayout.LayoutParams.() -> Unit = {}
    ): T = lparamsOf(FrameLayout.LayoutParams(width, height), init)
}

inline fun ViewManager.viewPager(): ViewPager = viewPager() {}
inline fun ViewManager.viewPager(init: ViewPager.() -> Unit): ViewPager = ankoView({ ViewPager(it) }, 0, init)

inline fun ViewManager.swipeRefreshLayout(): SwipeRefreshLayout = swipeRefreshLayout() {}
inline fun ViewManager.swipeRefreshLayout(init: SwipeRefreshLayout.() -> Unit): SwipeRefreshLayout = ankoView({ SwipeRefreshLayout(it) }, 0, init)

inline fun ViewManager.nestedScrollView(theme: Int = 0): _NestedScrollView = nestedScrollView(theme) {}
inline fun ViewManager.nestedScrollView(theme: Int = 0, init: _NestedScrollView.() -> Unit): _NestedScrollView = ankoView({ _NestedScrollView(it) }, theme, init)

inline fun ViewManager.fragmentTabHost(theme: Int = 0): _FragmentTabHost = fragmentTabHost(theme) {}
inline fun ViewManager.fragmentTabHost(theme: Int = 0, init: _FragmentTabHost.() -> Unit): _FragmentTabHost = ankoView({ _FragmentTabHost(it) }, theme, init)

fun SwipeRefreshLayout.onRefresh(l: () -> Unit) {
    setOnRefreshListener { l() }
}

fun ViewPager.onPageChangeListener(init: __ViewPager_OnPageChangeListener.() -> Unit) {
    val listener = __ViewPager_OnPageChangeListener()
    listener.init()
    addOnPageChangeListener(listener)
}

class __ViewPager_OnPageChangeListener : ViewPager.OnPageChangeListener {
    private var _onPageScrolled: ((Int, Float, Int) -> Unit)? = null
    private var _onPageSelected: ((Int) -> Unit)? = null
    private var _onPageScrollStateChanged: ((Int) -> Unit)? = null

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        _onPageScrolled?.invoke(position, positionOffset, positionOffsetPixels)
    }

    fun onPageScrolled(listener: (Int, Float, Int) -> Unit) {
        _onPageScrolled = listener
    }

    override fun onPageSelected(position: Int) {
        _onPageSelected?.invoke(position)
    }

    fun onPageSelected(listener: (Int) -> Unit) {
        _onPageSelected = listener
    }

    override fun onPageScrollStateChanged(state: Int) {
        _onPageScrollStateChanged?.invoke(state)
    }

    fun onPageScrollStateChanged(listener: (Int) -> Unit) {
        _onPageScrollStateChanged = listener
    }
}
