package com.pa.pianai.money

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.pa.pianai.app.activity.ChargeActivity
import com.pa.pianai.app.activity.GrabRedEnvelopeActivity
import com.pa.pianai.app.activity.MyRedEnvelopeActivity
import com.pa.pianai.clickText
import com.pa.pianai.http.Http
import com.pa.pianai.lastToast
import com.pa.pianai.launch
import com.pa.pianai.nextStarted
import com.pa.pianai.startServer
import com.pa.pianai.utils.AppUtils
import com.pa.pianai.utils.PreferenceUtils
import com.pa.pianai.viewsWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer
import stub.server.StubServer

@RunWith(RobolectricTestRunner::class)
class RedEnvelopeTest {
    @Before
    fun setUp() {
        startServer()
        // The ticker restarts its animation at every end, forever. An unpaused Robolectric choreographer
        // moves the clock one frame on every vsync, so idle() would run frames without end; paused, a
        // frame runs only when the test moves the clock (idleFor), hence idleUntil below steps it.
        ShadowChoreographer.setPaused(true)
        PreferenceUtils.openedRedEnvelopeList = null
        PreferenceUtils.openRedEnvelopeTime = null
    }

    /** The nine envelope cells, row by row. */
    private fun GrabRedEnvelopeActivity.cells(): List<ImageView> {
        val column = viewsWithText(window.decorView, "您已领取").single().parent as ViewGroup
        return (2..4).flatMap { r -> (column.getChildAt(r) as ViewGroup).let { row -> (0 until row.childCount).map { (row.getChildAt(it) as ViewGroup).getChildAt(0) as ImageView } } }
    }

    private fun shown(activity: GrabRedEnvelopeActivity, text: String) =
            viewsWithText(activity.window.decorView, text).any { v -> generateSequence(v as View) { it.parent as? View }.all { it.visibility == View.VISIBLE } }

    /** Like the shared idleUntil, but moves the clock a frame per step: a layout pending on the paused
     *  choreographer holds back the main thread's plain messages (the HTTP answers) until a frame runs. */
    private fun idleUntil(stepMs: Long = 20, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (true) {
            idleFor(stepMs)
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not reached in 15000 ms")
            Thread.sleep(20)
        }
    }

    @Test
    fun grabShowsAmountKeepsCellOpenedAndDailyLimitOffersVip() {
        freshUser("红包客")
        // The ticker starts before the envelope info answers (the server is held meanwhile).
        val grab = synchronized(StubServer.lock) { launch(GrabRedEnvelopeActivity::class.java).also { idleFor(600) } }
        idleUntil { grab.recordList.isNotEmpty() }
        assertTrue(shown(grab, "0.00元"))
        // The ticker lines started empty; from their next pass on they show the other users' grabs.
        idleUntil(1000) { textsUnder(grab.window.decorView).any { it.matches(Regex("\\[.+] (领取了|提现了)\\d+\\.\\d\\d元")) } }

        grab.cells()[0].performClick()
        idleUntil { shown(grab, "恭喜抽到红包") }
        assertEquals(listOf(0), PreferenceUtils.openedRedEnvelopeList)
        val amount = Http.service.redEnvelopeInfo(AppUtils.token!!.authorization, false).blockingGet().totalAmount
        // The amount panel and the total both show the grabbed amount.
        val yuan = String.format("%.02f元", amount / 100F)
        assertEquals(2, viewsWithText(grab.window.decorView, yuan).size)

        grab.cells()[1].performClick()
        idleUntil { shown(grab, "今日次数已用完") }
        assertTrue(shown(grab, "免费领取6次红包"))
        clickText(grab, "立即成为会员")
        val charge = nextStarted(grab)
        assertEquals(ChargeActivity::class.java.name, charge.component?.className)
        assertEquals(1, charge.getIntExtra("index", 0))

        AppUtils.me = AppUtils.me!!.copy(vipState = 1)
        grab.cells()[2].performClick()
        idleUntil { shown(grab, "明天再来") }
        assertFalse(viewsWithText(grab.window.decorView, "明天再来").single().isClickable)

        // Reopened the same day: the opened cell stays opened and takes no taps.
        val again = launch(GrabRedEnvelopeActivity::class.java)
        idleUntil { again.recordList.isNotEmpty() }
        assertFalse(again.cells()[0].isClickable)
        assertTrue(again.cells()[1].isClickable)

        clickText(again, "我的红包")
        val mine = launch(MyRedEnvelopeActivity::class.java, nextStarted(again))
        idleUntil { viewsWithText(mine.window.decorView, String.format("%.02f", amount / 100F)).isNotEmpty() }
        assertEquals(1, viewsWithText(mine.window.decorView, "账户余额(元)").size)
        clickText(mine, "提现")
        assertEquals("满30元提现", lastToast())
    }
}
