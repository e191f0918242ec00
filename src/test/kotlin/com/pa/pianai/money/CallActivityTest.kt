/*
 * Robolectric tests of the incoming call screen cover a non-numeric caller id, refusing a call,
 * answering without VIP, the simulated hang-up with call-back, and ringing for a caller already
 * stored locally. setUp starts the stub server, registers a fresh user and routes RxJava's
 * computation scheduler to a TestScheduler, so the screen's timers move only when a test calls
 * advanceTimeBy. tearDown removes that hook. Private lazy properties of CallActivity are read by
 * reflection through their generated $delegate fields, and the UI's cancel callback is wrapped so
 * calls can be counted while the original still runs.
 */
package com.pa.pianai.money

import android.app.AlertDialog
import android.content.Intent
import android.media.SoundPool
import com.pa.pianai.R
import com.pa.pianai.app.activity.CallActivity
import com.pa.pianai.app.activity.ChargeActivity
import com.pa.pianai.http.Http
import com.pa.pianai.idleUntil
import com.pa.pianai.lastToast
import com.pa.pianai.nextStarted
import com.pa.pianai.startServer
import com.pa.pianai.model.repository.UserRepository
import com.pa.pianai.ui.CallActivityUI
import com.pa.pianai.utils.AppUtils
import com.pa.pianai.viewsWithText
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CallActivityTest {
    private val clock = TestScheduler()

    @Before
    fun setUp() {
        startServer()
        freshUser("接电话")
        RxJavaPlugins.setComputationSchedulerHandler { clock }
    }

    @After
    fun tearDown() = RxJavaPlugins.reset()

    /**
     * The url extra defaults to empty; setup() runs create, start and resume, and the controller
     * is returned so a test can also destroy the screen.
     */
    private fun call(id: String, url: String = "") = Robolectric.buildActivity(CallActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), CallActivity::class.java).putExtra("id", id).putExtra("url", url)).setup()

    /**
     * Finds the by-lazy backing field named name$delegate and forces its value; the cast to T is
     * unchecked, so a wrong type fails only where the result is used.
     */
    private fun <T> CallActivity.field(name: String): T =
            CallActivity::class.java.getDeclaredField("$name\$delegate").let { it.isAccessible = true; (it.get(this) as Lazy<*>).value as T }

    /** Counts the "caller hung up" callbacks the screen gets. */
    private fun CallActivity.countCancels(): IntArray {
        val ui = field<CallActivityUI>("_ui")
        val count = intArrayOf(0)
        val ring = ui.onCallCanceled
        // The original callback, if any, still runs after the count goes up, so the screen's own
        // hang-up handling is unchanged.
        ui.onCallCanceled = { count[0]++; ring?.invoke() }
        return count
    }

    /** Taps the round button above the label [text]. */
    private fun tap(activity: CallActivity, text: String) {
        (viewsWithText(activity.window.decorView, text).single().parent as android.view.ViewGroup).getChildAt(0).performClick()
        // Runs the main-thread work the click queued before the test checks the result.
        idleUntil { true }
    }

    private fun latestAlert() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    @Test
    fun invitationRefuseAnswerAndCallBackLeadToVip() {
        // A caller id that is not a number must toast the parse error and finish the screen.
        val bad = call("abc").get()
        assertEquals("用户解析异常", lastToast())
        assertTrue(bad.isFinishing)

        val refused = call("10002")
        val refusedCancels = refused.get().countCancels()
        idleUntil { viewsWithText(refused.get().window.decorView, stub.server.StubServer.users[10002]!!.name!!).isNotEmpty() }
        assertEquals(1, viewsWithText(refused.get().window.decorView, "邀请您视频聊天").size)
        tap(refused.get(), "拒绝")
        assertTrue(refused.get().isFinishing)
        refused.destroy()
        // Moving the clock 30 s after destroy checks that the refused screen's pending hang-up
        // timer no longer reaches its callback.
        clock.advanceTimeBy(30, TimeUnit.SECONDS)
        idleUntil { true }
        assertEquals(0, refusedCancels[0])

        val answered = call("10003").get()
        val cancels = answered.countCancels()
        tap(answered, "接听")
        assertEquals("开通VIP才能接受Ta的视频邀请", shadowOf(latestAlert()).message.toString())
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val charge = nextStarted(answered)
        assertEquals(ChargeActivity::class.java.name, charge.component?.className)
        // The VIP prompt must open the charge screen with index 1.
        assertEquals(1, charge.getIntExtra("index", 0))

        // No video: after 5–14 s the caller hangs up, once.
        clock.advanceTimeBy(15, TimeUnit.SECONDS)
        idleUntil { cancels[0] == 1 }
        assertEquals(1, viewsWithText(answered.window.decorView, "对方已取消").size)
        // Another 60 s must bring no second hang-up; the count stays 1.
        clock.advanceTimeBy(60, TimeUnit.SECONDS)
        idleUntil { true }
        assertEquals(1, cancels[0])
        tap(answered, "回拨")
        assertEquals("开通VIP回拨视频", shadowOf(latestAlert()).message.toString())
    }

    @Test
    fun cachedCallerRings() {
        // The caller is fetched from the stub server and written into UserRepository before the
        // screen opens, so the name must show straight from that stored user.
        val caller = Http.service.getUserBase(AppUtils.token!!.authorization, 10004).blockingGet()
        UserRepository.updateOrCreate(caller) { _, t -> t }
        val activity = call("10004").get()
        assertEquals(caller.name, viewsWithText(activity.window.decorView, caller.name!!).single().text.toString())
        assertTrue(shadowOf(activity.field<SoundPool>("_soundPool")).wasResourcePlayed(R.raw.ring))
    }
}
