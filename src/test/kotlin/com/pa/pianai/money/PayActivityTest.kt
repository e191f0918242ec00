/*
 * Robolectric tests of the pay screen, opened as the charge screen would open it for plan 1011,
 * with the charged, pay-info and channel lists taken from a prePay call to the stub server. The
 * first test orders through a channel into a WebView. It then uses pause and resume to re-check
 * the order: while unpaid, a continue-payment dialog appears; once paid, the screen finishes and
 * the cached user is refreshed. The second test sets the stub server's payOpenType to check
 * opening in a browser and refusing another type, and tearDown sets it back to 0 so later tests do
 * not inherit it.
 */
package com.pa.pianai.money

import android.app.ProgressDialog
import android.content.Intent
import android.webkit.WebView
import com.pa.pianai.app.activity.PayActivity
import com.pa.pianai.clickText
import com.pa.pianai.http.Http
import com.pa.pianai.idleUntil
import com.pa.pianai.lastToast
import com.pa.pianai.nextStarted
import com.pa.pianai.startServer
import com.pa.pianai.utils.AppUtils
import com.pa.pianai.utils.Constants
import com.pa.pianai.viewsWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import stub.server.StubServer

@RunWith(RobolectricTestRunner::class)
class PayActivityTest {
    @Before
    fun setUp() = startServer()

    @After
    fun tearDown() {
        StubServer.payOpenType = 0
    }

    /** PayActivity for plan 1011 with the lists prePay answers, as ChargeActivity opens it. */
    private fun payScreen(): ActivityController<PayActivity> {
        // prePay needs a token, so each test must call freshUser before building this screen.
        val pre = Http.service.prePay(AppUtils.token!!.authorization, Constants.CHANNEL).blockingGet()
        val intent = Intent(RuntimeEnvironment.getApplication(), PayActivity::class.java)
                .putExtra("pay_index", 1011)
                .putStringArrayListExtra("charged_list", ArrayList(pre.chargedList))
                .putStringArrayListExtra("pay_info_list", ArrayList(pre.payInfo))
                .putStringArrayListExtra("pay_channel_list", ArrayList(pre.payChannels))
        return Robolectric.buildActivity(PayActivity::class.java, intent).setup()
    }

    @Test
    fun channelOrdersThenUnpaidAsksToContinueAndPaidRefreshesMe() {
        val me = freshUser("付款人")
        val controller = payScreen()
        val pay = controller.get()
        val root = pay.window.decorView
        // The screen must show the plan's price and the channel hint once each.
        assertEquals(1, viewsWithText(root, "68.0元").size)
        assertEquals(1, viewsWithText(root, "推荐支付宝用户使用").size)

        clickText(pay, "支付宝")
        val web = viewsOf<WebView>(root).first()
        idleUntil { shadowOf(web).lastLoadedUrl != null }
        // single() requires the server to hold exactly one order for this user, with the plan code
        // the screen was given.
        val order = StubServer.orders.values.single { it.userId == me.id }
        assertEquals(1011, order.index)
        assertTrue(shadowOf(web).lastLoadedUrl.endsWith("/pay/${order.orderNo}"))

        // A pause followed by a resume makes the screen check the payment result again.
        controller.pause().resume()
        idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message.toString() } == "支付尚未完成,是否继续完成支付?" }
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        ShadowAlertDialog.getLatestAlertDialog().dismiss()

        // Marking the stored order paid changes what the next check sees, so the second resume
        // must finish the screen and update vipState to 1.
        order.state = "PAY_SUCCEED"
        controller.pause().resume()
        idleUntil { pay.isFinishing }
        assertEquals(1, AppUtils.me!!.vipState)
        // each check shows its progress, the second too after the first one's was dismissed
        assertEquals(2, ShadowDialog.getShownDialogs().count { it is ProgressDialog && shadowOf(it).message?.toString() == "同步支付结果.." })
    }

    @Test
    fun openTypeOneOpensTheBrowserOtherTypesAreRefused() {
        val me = freshUser("付款人")
        StubServer.payOpenType = 1
        val pay = payScreen().get()
        clickText(pay, "支付宝")
        // With payOpenType 1, the order page must open as an ACTION_VIEW intent whose data ends in
        // /pay/<orderNo>.
        val browser = nextStarted(pay)
        val order = StubServer.orders.values.single { it.userId == me.id }
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertTrue(browser.dataString!!.endsWith("/pay/${order.orderNo}"))

        StubServer.payOpenType = 2
        clickText(pay, "微信支付")  // another row: each row takes one tap a second
        idleUntil { lastToast() == "暂不支持该支付方式" }
    }
}
