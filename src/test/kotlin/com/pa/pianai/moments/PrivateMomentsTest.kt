/*
 * Tests the moments list in PrivateFragment: paging, reloading, pull-to-refresh, buying and
 * playing videos, the top-up prompt, and likes and comments. Tests add moments straight into
 * StubServer.moments and record their ids in added, so tearDown removes them after each test.
 * visibleCount works out from server data how many moments the list should be able to show.
 * openSpace waits for the first page, at most 20, before a test goes on. Rows are read through
 * item, which scrolls a row into view and casts it to MomentRecyclerAdapter.ItemView.
 */
package com.pa.pianai.moments

import android.content.Intent
import android.support.v4.app.FragmentTabHost
import android.support.v7.widget.RecyclerView
import android.widget.VideoView
import com.pa.pianai.app.activity.ChargeActivity
import com.pa.pianai.app.activity.CommentActivity
import com.pa.pianai.app.activity.MainActivity
import com.pa.pianai.app.activity.VideoActivity
import com.pa.pianai.app.fragment.PrivateFragment
import com.pa.pianai.idleUntil
import com.pa.pianai.lastToast
import com.pa.pianai.launch
import com.pa.pianai.model.bean.Token
import com.pa.pianai.model.enum_.Gender
import com.pa.pianai.nextStarted
import com.pa.pianai.startServer
import com.pa.pianai.ui.adapter.MomentRecyclerAdapter
import com.pa.pianai.ui.widget.circlerefresh.CircleRefreshLayout
import com.pa.pianai.utils.AppUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stub.server.StoredMoment
import stub.server.StubServer
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class PrivateMomentsTest {
    /**
     * Ids of moments this test added. tearDown removes exactly these.
     */
    private val added = mutableListOf<Int>()

    @Before
    fun setUp() = startServer()

    /**
     * Runs after each test, removing the added moments under the lock.
     */
    @After
    fun tearDown() = synchronized(StubServer.lock) { added.forEach { StubServer.moments.remove(it) } }

    /** Adds a moment of seed user 10003 to the server (ids far above the server's own). */
    private fun addMoment(time: Date, duration: Int?) = synchronized(StubServer.lock) {
        // The first stored moment provides thumb and video, so an added moment points at media the
        // server already has.
        val m = StubServer.moments.values.first()
        // id = 900000 + moments added so far + the current largest key. With a largest key of 120,
        // the first call gives 900120 and the next gives 900000 + 1 + 900120 = 1800121, so every
        // id is new.
        val id = 900000 + added.size + (StubServer.moments.keys.max() ?: 0)
        StubServer.moments[id] = StoredMoment(id, 10003, "测试视频", m.thumb, m.video, duration, time, 5)
        added.add(id)
    }

    private fun visibleCount() = synchronized(StubServer.lock) {
        // Counts moments that are CHECKED, belong to someone other than the current user, and
        // whose owner exists, is not staff and has state 0.
        StubServer.moments.values.count { it.state == "CHECKED" && it.userId != AppUtils.me!!.id && StubServer.users[it.userId]?.let { u -> !u.staff && u.state == 0 } == true }
    }

    private fun openSpace(): Pair<MainActivity, PrivateFragment> {
        val main = launch(MainActivity::class.java,
                Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("tab_index", 2))
        val space = findFragment(main.supportFragmentManager, PrivateFragment::class.java)!!
        // The first page holds at most 20. With 22 visible the wait is for 20; with 7 visible it
        // is for 7.
        idleUntil { space.momentList.size == Math.min(20, visibleCount()) }
        return Pair(main, space)
    }

    private fun item(rv: RecyclerView, pos: Int) = row(rv, pos) as MomentRecyclerAdapter.ItemView

    @Test
    fun loadsLoadsMoreAndRefreshes() {
        signIn(Gender.Male)
        // Adds moments with duration 15 and times Date(1000), Date(1001) and so on until at least
        // 22 are visible, which is more than one page of 20.
        while (visibleCount() < 22) addMoment(Date(1000L + added.size), 15)
        val (main, space) = openSpace()
        var rv = findView(space.view!!, RecyclerView::class.java)!!
        assertEquals("00:15", item(rv, 0).durationView.text.toString())

        // a failed load-more leaves paging on: back at the end, the list asks again
        val token = AppUtils.token
        // An invalid token makes the load-more request fail. The test waits for the failure toast
        // and then restores the real token.
        AppUtils.token = Token("Bearer", "invalid", "invalid", 0)
        rv.smoothScrollToPosition(rv.adapter.itemCount - 1)
        // idleFor inside the condition moves the looper clock between checks, so the smooth scroll
        // and the request can go on.
        idleUntil { idleFor(100); lastToast() == "加载信息失败,请重试" }
        AppUtils.token = token
        // Back at the top, the next scroll to the end must ask again, which shows that paging
        // stayed on after the failure.
        rv.scrollToPosition(0); idleFor(100)

        rv.smoothScrollToPosition(rv.adapter.itemCount - 1)
        // The retried load brings the list up to every visible moment.
        idleUntil { idleFor(100); space.momentList.size == visibleCount() }

        // back from another tab, the page loads from the start again
        val firstPage = space.momentList.take(20).map { it.id }
        val tabs = main.findViewById<FragmentTabHost>(android.R.id.tabhost)!!
        // Switching to the "online" tab and back to "moment" must reload from the start, so the
        // list must again equal the first 20 ids.
        tabs.setCurrentTabByTag("online"); idleFor(20)
        tabs.setCurrentTabByTag("moment"); idleFor(20)
        idleUntil { space.momentList.map { it.id } == firstPage }
        // The RecyclerView is looked up again after the tab switch, so the rows below are read
        // from the view now on screen.
        rv = findView(space.view!!, RecyclerView::class.java)!!

        // The newest moment, with a null duration. After pull-to-refresh it must be first, the
        // list must be back to 20, and its duration must read 00:00.
        addMoment(Date(), null)                             // newest, with no duration
        rv.scrollToPosition(0); idleFor(100)
        pullDown(findView(space.view!!, CircleRefreshLayout::class.java)!!)
        idleUntil { space.momentList.size == 20 && space.momentList[0].id == added.last() }
        assertEquals("00:00", item(rv, 0).durationView.text.toString())
    }

    @Test
    fun buyPlayLollipopPromptLikeAndComment() {
        val me = signIn(Gender.Male) { lollipop = 20 }
        val (main, space) = openSpace()
        val rv = findView(space.view!!, RecyclerView::class.java)!!
        val paid = space.momentList[0]
        // The first moment costs 5 and belongs to another user.
        assertTrue(paid.cost == 5 && !paid.isOwn)

        // enough lollipops: bought, lollipops taken, the video plays
        item(rv, 0).thumbView.performClick()
        val play = nextStarted(main)
        assertEquals(VideoActivity::class.java.name, play.component?.className)
        assertEquals(paid.video.url, play.getStringExtra("video"))
        // 20 − 5 = 15, on both the server and the local me.
        assertEquals(15, serverMe().lollipop)
        assertEquals(15, AppUtils.me!!.lollipop)
        val video = findView(launch(VideoActivity::class.java, play).window.decorView, VideoView::class.java)!!
        // The VideoView is given the same URL that the Intent carried.
        assertEquals(paid.video.url, shadowOf(video).videoURIString)

        // owned now: plays again with nothing taken
        Thread.sleep(1100)
        // The moment is owned now, so a second tap after the throttle plays it and the server
        // count stays 15.
        item(rv, 0).thumbView.performClick()
        assertEquals(paid.video.url, nextStarted(main).getStringExtra("video"))
        assertEquals(15, serverMe().lollipop)

        // short of lollipops: the lollipop prompt, on to the lollipop tab
        AppUtils.me = AppUtils.me!!.copy(lollipop = 2)
        // Only the local lollipop count is lowered to 2. The tap on row 1 must then show the
        // top-up prompt instead of buying.
        item(rv, 1).thumbView.performClick(); idleFor(10)
        val prompt = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("您当前本命币余额不足，现在就去充值本命币吗？", shadowOf(prompt).message)
        prompt.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        val charge = nextStarted(main)
        assertEquals(ChargeActivity::class.java.name, charge.component?.className)
        // The prompt's positive button opens ChargeActivity with index 0, while the gallery's VIP
        // offer uses 1.
        assertEquals(0, charge.getIntExtra("index", -1))

        // like → likeMoment; comment → CommentActivity("id")
        item(rv, 1).infoViewList[2].performClick()
        idleFor(500)
        val liked = space.momentList[1]
        // The like is sent to the server, and the test waits until this user is in the moment's
        // likedBy.
        idleUntil { synchronized(StubServer.lock) { me.id in StubServer.moments[liked.id]!!.likedBy } }
        item(rv, 1).infoViewList[1].performClick()
        val comment = nextStarted(main)
        assertEquals(CommentActivity::class.java.name, comment.component?.className)
        // infoViewList[1] opens CommentActivity with the moment id in "id".
        assertEquals(liked.id, comment.getIntExtra("id", -1))
    }
}
