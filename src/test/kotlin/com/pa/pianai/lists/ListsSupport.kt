package com.pa.pianai.lists

import android.Manifest
import android.app.Activity
import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import android.os.SystemClock
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.pa.pianai.http.Http
import com.pa.pianai.model.bean.Token
import com.pa.pianai.model.bean.User
import com.pa.pianai.model.enum_.Gender
import com.pa.pianai.model.repository.UserRepository
import com.pa.pianai.idleUntil
import com.pa.pianai.utils.AppUtils
import com.pa.pianai.utils.LocationUtils
import com.pa.pianai.viewsOf
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import stub.server.StubServer
import java.time.Duration
import java.util.Locale

/** Registers a fresh account through the real register call; returns its token and id. */
fun register(gender: Gender, name: String = "测试${System.nanoTime() % 100000}"): Pair<Token, Int> {
    val token = Http.service.register(User(name = name, gender = gender, age = 25, residence = "广东 深圳")).blockingGet()
    return Pair(token, Http.service.me(token.authorization).blockingGet().id!!)
}

/** A fresh account, signed in: AppUtils.token / me from the real answers; [vip] set on the server first. */
fun signUp(gender: Gender, vip: Int = 0, auth: Int = 0): User {
    val (token, id) = register(gender)
    synchronized(StubServer.lock) { StubServer.users[id]!!.vipState = vip; StubServer.users[id]!!.authState = auth }
    AppUtils.token = token
    return Http.service.me(token.authorization).blockingGet().also { AppUtils.me = it }
}

fun greetedBy(id: Int): Set<Int> = synchronized(StubServer.lock) { StubServer.users[id]!!.greeted.toSet() }

/** Runs the main looper with the clock moved on by [ms] (coroutine delays, animations). */
fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Drags [layout] down by a finger and lets go, then waits out the list's one-second refresh delay. */
fun pullDown(layout: ViewGroup) {
    val t = SystemClock.uptimeMillis()
    listOf(Pair(MotionEvent.ACTION_DOWN, 40f), Pair(MotionEvent.ACTION_MOVE, 120f), Pair(MotionEvent.ACTION_MOVE, 500f),
            Pair(MotionEvent.ACTION_UP, 500f)).forEach { (action, y) ->
        val ev = MotionEvent.obtain(t, t, action, 100f, y, 0)
        layout.dispatchTouchEvent(ev)
        ev.recycle()
    }
    advance(1100)
}

/** Taps the nearest clickable view around the [index]th image drawn from [res]. */
fun clickImage(root: View, res: Int, index: Int = 0) {
    var v: View? = viewsOf(root, ImageView::class.java).filter { shadowOf(it.drawable).createdFromResId == res }[index]
    while (v != null && !v.isClickable) v = v.parent as? View
    v!!.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** The fragment of [cls] the activity holds, at any depth. */
fun <T : Fragment> fragmentOf(activity: FragmentActivity, cls: Class<T>): T? {
    fun search(list: List<Fragment>): Fragment? = list.firstOrNull { cls.isInstance(it) }
            ?: list.mapNotNull { f -> if (f.isAdded) search(f.childFragmentManager.fragments) else null }.firstOrNull()
    return search(activity.supportFragmentManager.fragments)?.let { cls.cast(it) }
}

/** hi_enabled of a row in the app's SQLite user table, or null when there is no row. */
fun storedHiEnabled(id: Int): Int? {
    val db = SQLiteDatabase.openDatabase(RuntimeEnvironment.application.getDatabasePath("luna").path, null, SQLiteDatabase.OPEN_READONLY)
    return db.rawQuery("SELECT hi_enabled FROM user WHERE id = ?", arrayOf(id.toString())).use { if (it.moveToFirst()) it.getInt(0) else null }
            .also { db.close() }
}

/** A geocoder that names every place [city] (Robolectric's own answers per Geocoder object, and the app makes its own). */
@Implements(Geocoder::class)
class CityGeocoder {
    companion object {
        var city = ""
        @Implementation @JvmStatic fun isPresent() = true
    }

    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int) = listOf(Address(Locale.CHINA).apply { locality = city })
}

/** Puts the device where the geocoder (with CityGeocoder as its shadow) names [city] and has the app locate itself again. */
fun locateIn(city: String) {
    val app = RuntimeEnvironment.application
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    val here = Location(LocationManager.GPS_PROVIDER).apply { latitude = 22.54; longitude = 114.06; time = System.currentTimeMillis() }
    // LocationUtils outlives a test: its client keeps the context of the application it was made with
    val client = LocationUtils::class.java.getDeclaredMethod("get_client").apply { isAccessible = true }.invoke(LocationUtils)
    val context = client.javaClass.getDeclaredField("context").apply { isAccessible = true }.get(client) as Context
    shadowOf(context.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here)
    CityGeocoder.city = city
    LocationUtils.start()
    idleUntil { LocationUtils.city == city }
}

/** Empties UserRepository's memory (it outlives a test), so a test can choose what it caches. */
fun clearUserRepository() {
    val field = UserRepository::class.java.getDeclaredField("_users")
    field.isAccessible = true
    (field.get(UserRepository) as MutableMap<*, *>).clear()
}

fun Activity.root(): View = window.decorView
