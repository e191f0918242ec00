package com.pa.pianai.moments

import android.os.Looper
import android.os.SystemClock
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import com.pa.pianai.http.Http
import com.pa.pianai.model.bean.User
import com.pa.pianai.model.enum_.Gender
import com.pa.pianai.utils.AppUtils
import com.pa.pianai.viewsOf
import org.robolectric.Shadows.shadowOf
import stub.server.Account
import stub.server.StubServer
import java.time.Duration

/** Adds a fresh account to the server, lets [set] change its state, and signs it in (AppUtils.token / me). */
fun signIn(gender: Gender, set: Account.() -> Unit = {}): User {
    val mobile = synchronized(StubServer.lock) {
        val id = Math.max(30000, StubServer.users.keys.max() ?: 0) + 1
        val a = Account(id, if (gender == Gender.Female) "F" else "M")
        a.name = "测试"; a.mobile = "139%08d".format(id); a.password = "123456"
        a.set()
        StubServer.users[id] = a
        a.mobile!!
    }
    val token = Http.service.login(mobile, "123456").blockingGet()
    AppUtils.token = token
    AppUtils.me = Http.service.me(token.authorization).blockingGet()
    return AppUtils.me!!
}

/** Re-reads the signed-in user from the server. */
fun serverMe(): Account = synchronized(StubServer.lock) { StubServer.users[AppUtils.me!!.id!!]!! }

/** Runs the main looper [ms] of clock time (animations, throttles). */
fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

fun <T : Fragment> findFragment(fm: FragmentManager, cls: Class<T>): T? {
    for (f in fm.fragments) {
        if (cls.isInstance(f)) return cls.cast(f)
        findFragment(f.childFragmentManager, cls)?.let { return it }
    }
    return null
}

fun <T : View> findView(root: View, cls: Class<T>): T? = viewsOf(root, cls).firstOrNull()

/** The row view at [pos], scrolled into view. */
fun row(rv: RecyclerView, pos: Int): View {
    rv.scrollToPosition(pos)
    shadowOf(Looper.getMainLooper()).idle()
    rv.measure(View.MeasureSpec.makeMeasureSpec(rv.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(rv.height, View.MeasureSpec.EXACTLY))
    rv.layout(rv.left, rv.top, rv.right, rv.bottom)
    return rv.findViewHolderForAdapterPosition(pos)!!.itemView
}

/** A finger scroll to the end of the list, as the user drags it. */
fun scrollToEnd(rv: RecyclerView) {
    rv.scrollToPosition(Math.max(0, rv.adapter.itemCount - 2))
    shadowOf(Looper.getMainLooper()).idle()
    rv.scrollBy(0, 100000)
    shadowOf(Looper.getMainLooper()).idle()
}

/** A pull-down gesture on a pull-to-refresh layout. */
fun pullDown(layout: View) {
    val t = SystemClock.uptimeMillis()
    fun ev(action: Int, y: Float) = MotionEvent.obtain(t, t, action, 50f, y, 0).also { layout.dispatchTouchEvent(it); it.recycle() }
    ev(MotionEvent.ACTION_DOWN, 10f)
    ev(MotionEvent.ACTION_MOVE, 60f)
    ev(MotionEvent.ACTION_MOVE, 400f)
    ev(MotionEvent.ACTION_MOVE, 900f)
    ev(MotionEvent.ACTION_UP, 900f)
    shadowOf(Looper.getMainLooper()).idle()
}
