/*
 * Robolectric tests of the first-tab list NearbyFragment0 in MainActivity against the stub server.
 * They cover loading with the device's city, storing users in UserRepository and the app's SQLite
 * table, paging up to a cap, recovery from a failed load, refresh, single and group greetings, and
 * behaviour without a valid token. open launches the activity and polls until the fragment has
 * users. serverPage reads the same nearby call directly, so expected lists come from the server
 * rather than from fixed data. Extra accounts are added under StubServer.lock and removed in
 * finally.
 */
package com.pa.pianai.lists

import android.support.v7.widget.RecyclerView
import android.view.View
import com.pa.pianai.R
import com.pa.pianai.app.activity.ChargeActivity
import com.pa.pianai.app.activity.MainActivity
import com.pa.pianai.app.activity.PayActivity
import com.pa.pianai.app.fragment.NearbyFragment0
import com.pa.pianai.clickText
import com.pa.pianai.http.Http
import com.pa.pianai.idleUntil
import com.pa.pianai.lastToast
import com.pa.pianai.launch
import com.pa.pianai.model.bean.Token
import com.pa.pianai.model.enum_.Gender
import com.pa.pianai.model.repository.UserRepository
import com.pa.pianai.nextStarted
import com.pa.pianai.startServer
import com.pa.pianai.ui.adapter.NearbyRecyclerAdapter0
import com.pa.pianai.ui.widget.circlerefresh.CircleRefreshLayout
import com.pa.pianai.utils.AppUtils
import com.pa.pianai.viewsOf
import com.pa.pianai.viewsWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import io.reactivex.plugins.RxJavaPlugins
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stub.server.Account
import stub.server.StubServer

/** The 新人 list (NearbyFragment0) on the first tab of MainActivity. */
@RunWith(RobolectricTestRunner::class)
class NearbyListTest {
    @Before
    fun setUp() = startServer()

    /**
     * Returns both the activity and the fragment. The fragment is looked up again on each poll
     * because it is attached after launch.
     */
    private fun open(): Pair<MainActivity, NearbyFragment0> {
        val main = launch(MainActivity::class.java)
        var fragment: NearbyFragment0? = null
        idleUntil { fragment = fragmentOf(main, NearbyFragment0::class.java); fragment?.userList?.isNotEmpty() == true }
        return Pair(main, fragment!!)
    }

    private fun list(f: NearbyFragment0) = viewsOf(f.view!!, RecyclerView::class.java).first()
    private fun ids(f: NearbyFragment0) = f.userList.map { it.id }
    /**
     * Pages are addressed by offset, so the next page starts at the count of ids already read.
     */
    private fun serverPage(offset: Int) = Http.service.nearby(AppUtils.token!!.authorization, offset).blockingGet().map { it.id }

    /**
     * Scrolling to the last adapter position and advancing 20 ms lets the adapter see the end and
     * ask for more.
     */
    private fun scrollToEnd(rv: RecyclerView) {
        rv.scrollToPosition(rv.adapter.itemCount - 1)
        advance(20)
    }

    @Test
    @Config(shadows = [CityGeocoder::class])
    fun loadsWithTheCityFadesInStoresPagesFiveTimesOrUntilEmptyAndRefreshes() {
        signUp(Gender.Male)
        // Works only with the CityGeocoder shadow from @Config, which names every place 深圳市.
        locateIn("深圳市")
        // With the repository's memory emptied, only users stored during this test are found
        // there.
        clearUserRepository()
        // 130 extra women, so that paging meets its five-page cap before the end of the list
        val extra = (1..130).map { Account(900000 + it, "F").apply { name = "加$it"; age = 22 } }
        synchronized(StubServer.lock) { extra.forEach { StubServer.users[it.id] = it } }
        try {
            // a user stored before with another city takes the device's city too
            val known = Http.service.nearby(AppUtils.token!!.authorization, 0).blockingGet()[0]
            // The merge lambda returns the new value, so the stored entry becomes exactly this
            // copy, with residence 旧城.
            UserRepository.updateOrCreate(known.copy(residence = "旧城")) { _, n -> n }
            val (_, nearby) = open()
            val first = serverPage(0)
            // The fragment must match page 0 in order, not just as a set.
            assertEquals(first, ids(nearby))
            val user = nearby.userList[0]
            assertEquals(known.id, user.id)
            // The stored 旧城 has been replaced by the device's city once the list loaded this user.
            assertEquals("深圳市", user.residence)
            assertEquals(1, viewsWithText(list(nearby), user.name!!).size)
            assertEquals(user.name, UserRepository.getById(user.id!!)!!.name)
            // Reads the SQLite row. 1 is the value before any greeting, and the greeting test
            // expects 0 afterwards.
            assertEquals(1, storedHiEnabled(user.id!!))
            // "群打招呼" has faded in with the first page (the animation's frames run while idling)
            val hiAll = viewsWithText(nearby.view!!, "群打招呼").single().parent as View
            assertEquals(View.VISIBLE, hiAll.visibility)
            // Alpha 1 shows the fade finished, not only that it started.
            assertEquals(1f, hiAll.alpha)

            val rv = list(nearby)
            // a failed load-more leaves paging on: back at the end, the list asks again
            val token = AppUtils.token
            // Same failure trick as in the grid test. Restoring the token afterwards must let
            // paging continue.
            AppUtils.token = Token("Bearer", "invalid", "invalid", 0)
            idleUntil { scrollToEnd(rv); lastToast() == "加载信息失败,请重试" }
            AppUtils.token = token
            rv.scrollToPosition(0)
            advance(20)
            // scrolled to the end until load-more turns off (each try may load a page: the pages are counted after)
            idleUntil { scrollToEnd(rv); !(rv.adapter as NearbyRecyclerAdapter0).isLoadMoreEnable }
            // Six pages, at offsets 0, 20, …, 100, are the first page plus five load-mores. Paging
            // stops there even though the 130 extras leave more on the server.
            assertEquals((0..5).flatMap { serverPage(20 * it) }, ids(nearby))
            // stored with the device's city (the extras, which the 附近 grid has not stored first)
            assertEquals("深圳市", UserRepository.getById(nearby.userList.last { it.id!! > 900000 }.id!!)!!.residence)

            // pull-to-refresh without the extras: the first page again, paging back on; an empty page ends it
            synchronized(StubServer.lock) { extra.forEach { StubServer.users.remove(it.id) } }
            // Back at the top, so the pull gesture reaches the refresh layout.
            rv.scrollToPosition(0)
            advance(20)
            pullDown(viewsOf(nearby.view!!, CircleRefreshLayout::class.java).first())
            // With the extras removed, refresh has to reset the list to the new first page.
            idleUntil { advance(20); ids(nearby) == serverPage(0) }
            // Refresh turns paging back on even though the cap had turned it off.
            assertTrue((rv.adapter as NearbyRecyclerAdapter0).isLoadMoreEnable)
            idleUntil { scrollToEnd(rv); !(rv.adapter as NearbyRecyclerAdapter0).isLoadMoreEnable }
            val all = mutableListOf<Int?>()
            // Reads every server page until an empty one. Here the list is expected to hold
            // exactly these, ending on an empty page.
            do { val page = serverPage(all.size); all.addAll(page) } while (page.isNotEmpty())
            assertEquals(all, ids(nearby))
        } finally {
            synchronized(StubServer.lock) { extra.forEach { StubServer.users.remove(it.id) } }
        }
    }

    @Test
    fun rowHiMarksTheUserGreeted() {
        val me = signUp(Gender.Male)
        val (_, nearby) = open()
        val rv = list(nearby)
        val user = nearby.userList[0]
        val holder = rv.findViewHolderForAdapterPosition(0) as NearbyRecyclerAdapter0.ViewHolder
        // Tapping the row's greeting view greets that one user.
        holder.view.hiView.performClick()
        idleUntil { user.id in greetedBy(me.id!!) }
        // The greeting turns hiEnabled off both in the repository's memory and in the SQLite row.
        assertFalse(UserRepository.getById(user.id!!)!!.hiEnabled)
        assertEquals(0, storedHiEnabled(user.id!!))
        // The holder is fetched again because the row is rebound after the change. It must now
        // show the disabled greeting icon.
        val row = rv.findViewHolderForAdapterPosition(0) as NearbyRecyclerAdapter0.ViewHolder
        assertEquals(R.mipmap.ic_hi_disable, shadowOf(row.view.hiView.drawable).createdFromResId)
    }

    @Test
    fun groupHiAsksNonVipMenToPayAndGreetsForVips() {
        val me = signUp(Gender.Male)
        val (main, nearby) = open()
        // A non-VIP man gets a dialog offering VIP instead of a group greeting.
        clickText(nearby.view!!, "群打招呼")
        val dialog = ShadowDialog.getLatestDialog()
        val root = dialog.window!!.decorView
        assertEquals(1, viewsWithText(root, "开通VIP").size)
        // The privileges button starts ChargeActivity with index 1. The same dialog root is then
        // used for 确定.
        clickText(root, "查看VIP特权")
        val charge = nextStarted(main)
        assertEquals(ChargeActivity::class.java.name, charge.component?.className)
        assertEquals(1, charge.getIntExtra("index", -1))
        clickText(root, "确定")
        val pay = nextStarted(main)
        assertEquals(PayActivity::class.java.name, pay.component?.className)
        // Confirming starts PayActivity with pay_index 1012, and no greeting has reached the
        // server.
        assertEquals(1012, pay.getIntExtra("pay_index", -1))
        assertTrue(greetedBy(me.id!!).isEmpty())

        // Makes the account VIP on the server and reloads AppUtils.me, and then a new MainActivity
        // is opened with it.
        synchronized(StubServer.lock) { StubServer.users[me.id!!]!!.vipState = 1 }
        AppUtils.me = Http.service.me(AppUtils.token!!.authorization).blockingGet()
        val (_, vipNearby) = open()
        val lm = list(vipNearby).layoutManager as android.support.v7.widget.LinearLayoutManager
        // Only the rows on screen, from the first to the last visible position, are expected to be
        // greeted.
        val shown = vipNearby.userList.slice(lm.findFirstVisibleItemPosition()..lm.findLastVisibleItemPosition()).map { it.id!! }
        clickText(vipNearby.view!!, "群打招呼")
        assertEquals("群招呼已发送", lastToast())
        idleUntil { greetedBy(me.id!!) == shown.toSet() }
        shown.forEach { assertFalse(UserRepository.getById(it)!!.hiEnabled) }
    }

    @Test
    fun withoutAValidTokenTheListsToast() {
        // No token is set yet in this test, so the first launch shows the identity error toast.
        launch(MainActivity::class.java)
        assertEquals("用户身份验证异常,请重新登录", lastToast())

        // A token that is present but rejected reaches the server and fails there, which gives the
        // load failure toast instead.
        AppUtils.token = Token("Bearer", "invalid", "invalid", 0)
        launch(MainActivity::class.java)
        idleUntil { lastToast() == "加载信息失败,请重试" }

        // left while the lists load: their failures, which come after, find no screen and stay quiet
        val errors = mutableListOf<Throwable>()
        // RxJavaPlugins' global handler collects errors that no subscriber handled. The list must
        // stay empty.
        RxJavaPlugins.setErrorHandler { errors.add(it) }
        try {
            // Setup and teardown run inside StubServer.lock, so any server work that takes the
            // same lock waits until the activity is destroyed.
            synchronized(StubServer.lock) { Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy() }
            // 25 rounds of 20 ms looper time plus 20 ms real sleep, which is about half a second
            // of each, so late replies arrive and are handled.
            repeat(25) { advance(20); Thread.sleep(20) }
        } finally { RxJavaPlugins.reset() }
        // Any failure reported after the screen was gone would have landed in errors.
        assertEquals(emptyList<Throwable>(), errors)
    }
}
