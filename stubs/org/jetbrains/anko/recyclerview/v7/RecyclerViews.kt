// Stand-in for Anko recyclerview-v7 (not served by any registry): recyclerView / _RecyclerView (0.10.x API).
package org.jetbrains.anko.recyclerview.v7

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewManager
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.lparamsOf

open class _RecyclerView(ctx: Context) : RecyclerView(ctx) {
    inline fun <T : View> T.lparams(
            width: Int = android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
            height: Int = android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
            init: RecyclerView.LayoutParams.() -> Unit = {}
    ): T = lparamsOf(RecyclerView.LayoutParams(width, height), init)
}

inline fun ViewManager.recyclerView(theme: Int = 0): _RecyclerView = recyclerView(theme) {}
inline fun ViewManager.recyclerView(theme: Int = 0, init: _RecyclerView.() -> Unit): _RecyclerView = ankoView({ _RecyclerView(it) }, theme, init)
