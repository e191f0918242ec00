/*
 * Robolectric tests of the charge screen with payment enabled. Its two plan pages must start
 * PayActivity with their plan code and channel list, the service link must open a system chat view
 * intent, and with payment off a plan tap must start nothing and show no dialog. A second test
 * checks that both auto-advancing banners keep turning after a cancelled touch and stop once the
 * activity is destroyed, using real sleeps between ticks. The last test builds both plan page
 * layouts on their own and checks that the selection frame ends up wider than the hot-plan label
 * once layout has run.
 */
package com.pa.pianai.money

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.support.v4.view.ViewPager
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.ImageView
import com.pa.pianai.R
import com.pa.pianai.app.activity.ChargeActivity
import com.pa.pianai.app.activity.PayActivity
import com.pa.pianai.app.fragment.ChargeLollipopFragment
import com.pa.pianai.app.fragment.ChargeVipFragment
import com.pa.pianai.clickText
import com.pa.pianai.idleUntil
import com.pa.pianai.launch
import com.pa.pianai.nextStarted
import com.pa.pianai.startServer
import com.pa.pianai.ui.ChargeLollipopFragmentUI
import com.pa.pianai.ui.ChargeVipFragmentUI
import com.pa.pianai.utils.AppUtils
import com.pa.pianai.viewsWithText
import org.jetbrains.anko.AnkoContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ChargeActivityTest {
    @Before
    fun setUp() {
        startServer()
        freshUser("糖果")
        // payEnabled is a global flag; it is switched on for every test here and switched off
        // partway through the first one.
        AppUtils.payEnabled = true
    }

    @Test
    fun plansOpenPayWithTheirCodeAndServiceOpensSystemChat() {
        val charge = launch(ChargeActivity::class.java)
        val root = charge.window.decorView
        listOf("充值棒棒糖", "充值VIP").forEach { assertEquals(it, 1, viewsWithText(root, it).size) }
        val lollipop = charge.supportFragmentManager.fragments.first { it is ChargeLollipopFragment }.view!!
        val vip = charge.supportFragmentManager.fragments.first { it is ChargeVipFragment }.view!!
        assertTrue(textsUnder(lollipop).contains("有了棒棒糖,我的私房视频你就能随意看了,好害羞啊"))

        clickText(lollipop, "限时抢购")
        val pay = nextStarted(charge)
        assertEquals(PayActivity::class.java.name, pay.component?.className)
        // The lollipop plan must send pay_index 2012 with the channels in this order; the VIP plan
        // below must send 1011.
        assertEquals(2012, pay.getIntExtra("pay_index", 0))
        assertEquals(listOf("微信支付", "支付宝"), pay.getStringArrayListExtra("pay_channel_list"))
        clickText(vip, "立即购买")
        assertEquals(1011, nextStarted(charge).getIntExtra("pay_index", 0))

        clickText(lollipop, "(解锁更多美女需要开通VIP)")
        // Tapping the VIP hint must move the screen's pager to page 1.
        assertEquals(1, viewsOf<ViewPager>(root).first { it.id == com.pa.pianai.R.id.moment_view_pager }.currentItem)

        clickText(lollipop, "客服咨询")
        val chat = nextStarted(charge)
        assertEquals(Intent.ACTION_VIEW, chat.action)
        // The chat intent is checked only through its targetId query parameter and its last path
        // segment.
        assertEquals("10001", chat.data!!.getQueryParameter("targetId"))
        assertEquals("system", chat.data!!.lastPathSegment)

        // Pay disabled: a plan tap does nothing.
        AppUtils.payEnabled = false
        // Comparing dialog identity before and after the tap proves that the tap showed no new
        // dialog.
        val dialogBefore = ShadowDialog.getLatestDialog()
        clickText(vip, "限时抢购")
        assertNull(shadowOf(charge).nextStartedActivity)
        assertTrue(ShadowDialog.getLatestDialog() === dialogBefore)
    }

    @Test
    fun bannerKeepsAdvancingAfterACancelledTouchAndStopsWithTheScreen() {
        val controller = Robolectric.buildActivity(ChargeActivity::class.java).setup()
        val fragments = controller.get().supportFragmentManager.fragments
        val (banner, vipBanner) = listOf(ChargeLollipopFragment::class.java, ChargeVipFragment::class.java)
                .map { cls -> viewsOf<ViewPager>(fragments.first { cls.isInstance(it) }.view!!).first() }
        val t = SystemClock.uptimeMillis()
        // A DOWN followed by a CANCEL, with no UP, is the touch whose end must let auto-advance go
        // on.
        banner.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        banner.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_CANCEL, 10f, 10f, 0))
        val start = banner.currentItem
        // Polls for up to 6 s until the page index grows past where it stood after the touch.
        idleUntil(6000) { banner.currentItem > start }

        controller.pause().stop().destroy()
        // a tick already on its way to the main thread is delivered; none follows it
        shadowOf(Looper.getMainLooper()).idle()
        val pages = listOf(banner.currentItem, vipBanner.currentItem)
        // After 2.5 s of real time and another drain, both pagers must still be on the pages
        // recorded after destroy.
        Thread.sleep(2500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(pages, listOf(banner.currentItem, vipBanner.currentItem))
    }

    @Test
    fun selectionFrameCoversTheFirstPlanWhenLayoutComesLate() {
        val charge = launch(ChargeActivity::class.java)
        // Both page UIs are built outside their fragments; the VIP page is given a plain Any as
        // its owner.
        val pages = listOf(ChargeLollipopFragmentUI().createView(AnkoContext.create(charge, ChargeLollipopFragment())),
                ChargeVipFragmentUI().createView(AnkoContext.create(charge, Any())))
        idleFor(20)
        pages.forEach { page ->
            charge.setContentView(page)
            idleFor(20)
            // The hot label is found by its drawable's resource id, and the frame is taken as the
            // sibling just before it in the same parent.
            val label = viewsOf<ImageView>(page).first { shadowOf(it.drawable).createdFromResId == R.mipmap.ic_most_hot }
            val frame = (label.parent as ViewGroup).let { it.getChildAt(it.indexOfChild(label) - 1) }
            assertTrue(frame.width > label.width)
        }
    }
}
