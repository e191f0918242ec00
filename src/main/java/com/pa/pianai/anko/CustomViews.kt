/*
 * Provides Anko DSL builders for seven widget classes, so layouts written in Kotlin can create
 * them the same way as built-in views. Every builder passes a factory lambda to Anko's ankoView,
 * which builds the widget from the receiver's context, runs the init block on it, places it
 * according to the receiver, and returns it. Each widget gets builders on three receivers
 * (ViewManager, Context and Activity), and each of these exists twice: once with an init block and
 * once without. The builders share no state, and because they are inline, their lambdas are
 * inlined at the call site.
 */
package com.pa.pianai.anko

import android.app.Activity
import android.content.Context
import android.view.ViewManager
import com.aigestudio.wheelpicker.WheelPicker
import com.facebook.drawee.view.SimpleDraweeView
import com.github.piasy.biv.view.BigImageView
import com.pa.pianai.ui.widget.MomentViewPager
import com.pa.pianai.ui.widget.RefreshLinearLayout
import com.pa.pianai.ui.widget.RefreshRecyclerView
import com.pa.pianai.ui.widget.circlerefresh.CircleRefreshLayout
import org.jetbrains.anko.custom.ankoView

/**
 * Anko dsl 扩展
 */
inline fun ViewManager.simpleDraweeView(theme: Int = 0, init: SimpleDraweeView.() -> Unit) = ankoView({ SimpleDraweeView(it) }, theme, init)

/**
 * The three SimpleDraweeView builders that take an init block use expression bodies, so their
 * return type is inferred from ankoView as SimpleDraweeView rather than declared.
 */
inline fun Context.simpleDraweeView(theme: Int = 0, init: SimpleDraweeView.() -> Unit) = ankoView({ SimpleDraweeView(it) }, theme, init)

inline fun Activity.simpleDraweeView(theme: Int = 0, init: SimpleDraweeView.() -> Unit) = ankoView({ SimpleDraweeView(it) }, theme, init)


/**
 * A ViewManager receiver is a parent inside an Anko DSL block, so the new view is added to that
 * parent as a child; this is what lets builder calls nest.
 */
inline fun ViewManager.refreshRecyclerView(theme: Int = 0, init: RefreshRecyclerView.() -> Unit): RefreshRecyclerView {
    return ankoView({ RefreshRecyclerView(it) }, theme, init)
}

/**
 * A Context or Activity receiver has no parent layout, so ankoView attaches the view through its
 * own Context or Activity handling instead of adding it to a ViewManager.
 */
inline fun Context.refreshRecyclerView(theme: Int = 0, init: RefreshRecyclerView.() -> Unit): RefreshRecyclerView {
    return ankoView({ RefreshRecyclerView(it) }, theme, init)
}


inline fun Activity.refreshRecyclerView(theme: Int = 0, init: RefreshRecyclerView.() -> Unit): RefreshRecyclerView {
    return ankoView({ RefreshRecyclerView(it) }, theme, init)
}


inline fun ViewManager.refreshLinearLayout(theme: Int = 0, init: RefreshLinearLayout.() -> Unit): RefreshLinearLayout {
    return ankoView({ RefreshLinearLayout(it) }, theme, init)
}

inline fun Context.refreshLinearLayout(theme: Int = 0, init: RefreshLinearLayout.() -> Unit): RefreshLinearLayout {
    return ankoView({ RefreshLinearLayout(it) }, theme, init)
}


inline fun Activity.refreshLinearLayout(theme: Int = 0, init: RefreshLinearLayout.() -> Unit): RefreshLinearLayout {
    return ankoView({ RefreshLinearLayout(it) }, theme, init)
}


/**
 * Only this receiver constructs _CircleRefreshLayout, and the init block runs with that type as
 * its receiver; the result is still returned typed as CircleRefreshLayout.
 */
inline fun ViewManager.circleRefreshLayout(theme: Int = 0, init: _CircleRefreshLayout.() -> Unit): CircleRefreshLayout {
    return ankoView({ _CircleRefreshLayout(it) }, theme, init)
}

/**
 * The Context and Activity variants construct a plain CircleRefreshLayout, so their init blocks
 * see only CircleRefreshLayout members.
 */
inline fun Context.circleRefreshLayout(theme: Int = 0, init: CircleRefreshLayout.() -> Unit): CircleRefreshLayout {
    return ankoView({ CircleRefreshLayout(it) }, theme, init)
}

inline fun Activity.circleRefreshLayout(theme: Int = 0, init: CircleRefreshLayout.() -> Unit): CircleRefreshLayout {
    return ankoView({ CircleRefreshLayout(it) }, theme, init)
}


/**
 * A non-zero theme makes ankoView wrap the context in a ContextThemeWrapper before the factory
 * runs, so the widget takes its default attributes from that style; the default of 0 uses the
 * receiver's context unchanged.
 */
inline fun ViewManager.wheelPicker(theme: Int = 0, init: WheelPicker.() -> Unit): WheelPicker {
    return ankoView({ WheelPicker(it) }, theme, init)
}

inline fun Context.wheelPicker(theme: Int = 0, init: WheelPicker.() -> Unit): WheelPicker {
    return ankoView({ WheelPicker(it) }, theme, init)
}


inline fun Activity.wheelPicker(theme: Int = 0, init: WheelPicker.() -> Unit): WheelPicker {
    return ankoView({ WheelPicker(it) }, theme, init)
}


inline fun ViewManager.bigImageView(theme: Int = 0, init: BigImageView.() -> Unit): BigImageView {
    return ankoView({ BigImageView(it) }, theme, init)
}

inline fun Context.bigImageView(theme: Int = 0, init: BigImageView.() -> Unit): BigImageView {
    return ankoView({ BigImageView(it) }, theme, init)
}

inline fun Activity.bigImageView(theme: Int = 0, init: BigImageView.() -> Unit): BigImageView {
    return ankoView({ BigImageView(it) }, theme, init)
}

inline fun ViewManager.momentViewPager(theme: Int = 0, init: MomentViewPager.() -> Unit): MomentViewPager {
    return ankoView({ MomentViewPager(it) }, theme, init)
}

inline fun Context.momentViewPager(theme: Int = 0, init: MomentViewPager.() -> Unit): MomentViewPager {
    return ankoView({ MomentViewPager(it) }, theme, init)
}

inline fun Activity.momentViewPager(theme: Int = 0, init: MomentViewPager.() -> Unit): MomentViewPager {
    return ankoView({ MomentViewPager(it) }, theme, init)
}

// ------------------------------------------------------------------------------------------------------

/**
 * 不带 init 参数的扩展
 */
inline fun ViewManager.simpleDraweeView(theme: Int = 0): SimpleDraweeView {
    // These overloads pass an empty init block to ankoView. Overload resolution keeps them apart
    // from the ones above: simpleDraweeView() or simpleDraweeView(theme) lands here, while
    // simpleDraweeView { ... } needs the init version, because these overloads take no lambda.
    return ankoView({ SimpleDraweeView(it) }, theme) {}
}

inline fun Context.simpleDraweeView(theme: Int = 0): SimpleDraweeView {
    return ankoView({ SimpleDraweeView(it) }, theme) {}
}

inline fun Activity.simpleDraweeView(theme: Int = 0): SimpleDraweeView {
    return ankoView({ SimpleDraweeView(it) }, theme) {}
}


inline fun ViewManager.refreshRecyclerView(theme: Int = 0): RefreshRecyclerView {
    return ankoView({ RefreshRecyclerView(it) }, theme) {}
}

inline fun Context.refreshRecyclerView(theme: Int = 0): RefreshRecyclerView {
    return ankoView({ RefreshRecyclerView(it) }, theme) {}
}


inline fun Activity.refreshRecyclerView(theme: Int = 0): RefreshRecyclerView {
    return ankoView({ RefreshRecyclerView(it) }, theme) {}
}


inline fun ViewManager.refreshLinearLayout(theme: Int = 0): RefreshLinearLayout {
    return ankoView({ RefreshLinearLayout(it) }, theme) {}
}

inline fun Context.refreshLinearLayout(theme: Int = 0): RefreshLinearLayout {
    return ankoView({ RefreshLinearLayout(it) }, theme) {}
}


inline fun Activity.refreshLinearLayout(theme: Int = 0): RefreshLinearLayout {
    return ankoView({ RefreshLinearLayout(it) }, theme) {}
}


/**
 * Like the init-taking version, this builds _CircleRefreshLayout but exposes it only as
 * CircleRefreshLayout.
 */
inline fun ViewManager.circleRefreshLayout(theme: Int = 0): CircleRefreshLayout {
    return ankoView({ _CircleRefreshLayout(it) }, theme) {}
}

/**
 * A plain CircleRefreshLayout is built here, matching the init-taking Context overload.
 */
inline fun Context.circleRefreshLayout(theme: Int = 0): CircleRefreshLayout {
    return ankoView({ CircleRefreshLayout(it) }, theme) {}
}

inline fun Activity.circleRefreshLayout(theme: Int = 0): CircleRefreshLayout {
    return ankoView({ CircleRefreshLayout(it) }, theme) {}
}


inline fun ViewManager.wheelPicker(theme: Int = 0): WheelPicker {
    return ankoView({ WheelPicker(it) }, theme) {}
}

inline fun Context.wheelPicker(theme: Int = 0): WheelPicker {
    return ankoView({ WheelPicker(it) }, theme) {}
}


inline fun Activity.wheelPicker(theme: Int = 0): WheelPicker {
    return ankoView({ WheelPicker(it) }, theme) {}
}


inline fun ViewManager.bigImageView(theme: Int = 0): BigImageView {
    return ankoView({ BigImageView(it) }, theme) {}
}

inline fun Context.bigImageView(theme: Int = 0): BigImageView {
    return ankoView({ BigImageView(it) }, theme) {}
}

inline fun Activity.bigImageView(theme: Int = 0): BigImageView {
    return ankoView({ BigImageView(it) }, theme) {}
}


inline fun ViewManager.momentViewPager(theme: Int = 0): MomentViewPager {
    return ankoView({ MomentViewPager(it) }, theme) {}
}

inline fun Context.momentViewPager(theme: Int = 0): MomentViewPager {
    return ankoView({ MomentViewPager(it) }, theme) {}
}

/**
 * As with every builder here, the returned widget is the same instance that ankoView created and
 * placed, so a caller can keep the reference and configure the widget later.
 */
inline fun Activity.momentViewPager(theme: Int = 0): MomentViewPager {
    return ankoView({ MomentViewPager(it) }, theme) {}
}
