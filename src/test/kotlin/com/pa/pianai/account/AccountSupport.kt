package com.pa.pianai.account

import android.app.Dialog
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.pa.pianai.http.Http
import com.pa.pianai.model.bean.Token
import com.pa.pianai.model.bean.User
import com.pa.pianai.model.enum_.Gender
import com.pa.pianai.utils.AppUtils
import com.pa.pianai.utils.Constants
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stub.server.StubServer
import java.time.Duration
import java.util.Random

/** A new account through the real register call; it becomes the logged-in user (AppUtils.token / me). */
fun freshAccount(gender: Gender, mobile: String? = null): User {
    val token: Token = Http.service.register(User(name = "新人${Random().nextInt(1000)}", gender = gender)).blockingGet()
    val id = Http.service.me(token.authorization, Constants.CHANNEL).blockingGet().id!!
    if (mobile != null) synchronized(StubServer.lock) { StubServer.users[id]!!.apply { this.mobile = mobile; password = "123456" } }
    AppUtils.token = token
    AppUtils.me = Http.service.me(token.authorization, Constants.CHANNEL).blockingGet()
    return AppUtils.me!!
}

fun randomMobile() = "139" + (10000000 + Random().nextInt(89999999))

fun toastShown(text: String) = ShadowToast.showedToast(text)

fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()

/** Lets animations and timers run: advances the main looper's clock. */
fun passTime(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Drags [view] by [dy] pixels in slow steps (no fling), as a finger scrolling a wheel. */
fun drag(view: View, dy: Float) {
    val t = SystemClock.uptimeMillis()
    val x = view.width / 2f
    val y = view.height / 2f
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
    val steps = 20
    for (i in 1..steps) view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50L, MotionEvent.ACTION_MOVE, x, y + dy * i / steps, 0))
    view.dispatchTouchEvent(MotionEvent.obtain(t, t + steps * 50L + 500L, MotionEvent.ACTION_MOVE, x, y + dy, 0))
    view.dispatchTouchEvent(MotionEvent.obtain(t, t + steps * 50L + 1000L, MotionEvent.ACTION_UP, x, y + dy, 0))
    passTime(1000)
}
