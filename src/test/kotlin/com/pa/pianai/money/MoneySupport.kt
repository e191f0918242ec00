package com.pa.pianai.money

import android.os.Looper
import android.view.View
import com.pa.pianai.http.Http
import com.pa.pianai.model.bean.User
import com.pa.pianai.utils.AppUtils
import com.pa.pianai.viewsOf
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Registers a fresh account through the app's HTTP service and stores it as the logged-in user. */
fun freshUser(name: String): User {
    AppUtils.token = try { Http.service.register(User(name = name)).blockingGet() }
            catch (e: retrofit2.HttpException) { throw AssertionError(e.response()?.errorBody()?.string()) }
    AppUtils.me = Http.service.me(AppUtils.token!!.authorization).blockingGet()
    return AppUtils.me!!
}

/** Advances the main looper's clock by [ms], running what falls due. */
fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Views under [root] of type [T]. */
inline fun <reified T : View> viewsOf(root: View): List<T> = viewsOf(root, T::class.java)

fun textsUnder(root: View): List<String> = viewsOf<android.widget.TextView>(root).map { it.text.toString() }
