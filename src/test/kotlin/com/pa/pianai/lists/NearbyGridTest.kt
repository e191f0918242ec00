/*
 * Robolectric tests of the nearby grid in MainActivity, checked against what the stub server's
 * online call returns. They cover the first load, load-more until an empty page, pull-to-refresh,
 * opening a profile, and recovery after a failed load-more. A failure is produced by swapping in
 * an invalid token and is undone by restoring the real one, so server data stays unchanged. Extra
 * accounts added to StubServer.users are removed in finally, so later tests see the default data.
 */
package com.pa.pianai.lists

import android.support.v7.widget.RecyclerView
import com.pa.pianai.app.activity.MainActivity
import com.pa.pianai.app.activity.PersonalActivity
import com.pa.pianai.app.fragment.OnlineSubFragment
import com.pa.pianai.http.Http
import com.pa.pianai.idleUntil
import com.pa.pianai.lastToast
import com.pa.pianai.launch
import com.pa.pianai.model.bean.Token
import com.pa.pianai.model.enum_.Gender
import com.pa.pianai.nextStarted
import com.pa.pianai.startServer
import com.pa.pianai.ui.adapter.OnlineSubRecyclerAdapter
import com.pa.pianai.ui.widget.circlerefresh.CircleRefreshLayout
import com.pa.pianai.utils.AppUtils
import com.pa.pianai.viewsOf
import com.pa.pianai.viewsWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.server.Account
import stub.server.StubServer

/** The 附近 grid (OnlineSubFragment), the page the 在线 tab opens on. */
@RunWith(RobolectricTestRunner::class)
class NearbyGridTest {
    @Before
    fun setUp() = startServer()

    @Test
    fun loadsPagesRefreshesFromTheStartAndOpensAProfile() {
        signUp(Gender.Male)
        // The first page, fetched directly. Its size must be 2 to 19, and the later checks expect
        // paging and refresh to leave exactly these ids.
        val online = Http.service.online(AppUtils.token!!.authorization, 0).blockingGet()
        assertTrue(online.size in 2..19)
        val main = launch(MainActivity::class.java)
        var grid: OnlineSubFragment? = null
        // fragmentOf is called again on every poll because the fragment may not be attached when
        // polling starts.
        idleUntil { grid = fragmentOf(main, OnlineSubFragment::class.java); grid?.userList?.isNotEmpty() == true }
        val rv = viewsOf(grid!!.view!!, RecyclerView::class.java).first()
        // Compared as sets, since users seen at the same moment come back in any order.
        assertEquals(online.map { it.id }.toSet(), grid!!.userList.map { it.id }.toSet())
        assertEquals(1, viewsWithText(rv, grid!!.userList[0].name!!).size)

        // the last cell in view asks for more: an empty page ends paging
        idleUntil { rv.scrollToPosition(rv.adapter.itemCount - 1); advance(20); !(rv.adapter as OnlineSubRecyclerAdapter).isLoadMoreEnable }
        // Paging ended without adding anyone, so the ids are still exactly the first page.
        assertEquals(online.map { it.id }.toSet(), grid!!.userList.map { it.id }.toSet())

        // pull-to-refresh shows the first page again
        rv.scrollToPosition(0)
        advance(20)
        pullDown(viewsOf(grid!!.view!!, CircleRefreshLayout::class.java).first())
        // The refresh is over when the list's translationY is back to 0. Advancing inside the poll
        // keeps its animation frames running.
        idleUntil { advance(20); rv.translationY == 0f }
        assertEquals(online.map { it.id }.toSet(), grid!!.userList.map { it.id }.toSet())

        // (the server orders users seen at the same moment arbitrarily)
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val next = nextStarted(main)
        assertEquals(PersonalActivity::class.java.name, next.component?.className)
        // The profile opened must be for whoever is at position 0 now, which can differ from
        // online[0].
        assertEquals(grid!!.userList[0].id, next.getIntExtra("id", -1))
    }

    @Test
    fun aFailedLoadMoreLeavesPagingOn() {
        signUp(Gender.Male)
        // 60 more women online, so that the grid scrolls
        val extra = (1..60).map { Account(910000 + it, "F").apply { name = "在$it"; lastSeen = Long.MAX_VALUE / 2 } }
        synchronized(StubServer.lock) { extra.forEach { StubServer.users[it.id] = it } }
        try {
            val main = launch(MainActivity::class.java)
            var grid: OnlineSubFragment? = null
            idleUntil { grid = fragmentOf(main, OnlineSubFragment::class.java); grid?.userList?.isNotEmpty() == true }
            val rv = viewsOf(grid!!.view!!, RecyclerView::class.java).first()
            val token = AppUtils.token
            // The rejected token makes the next load-more fail. The poll keeps scrolling to the
            // end until the failure toast appears.
            AppUtils.token = Token("Bearer", "invalid", "invalid", 0)
            idleUntil { rv.scrollToPosition(rv.adapter.itemCount - 1); advance(20); lastToast() == "加载信息失败,请重试" }
            AppUtils.token = token
            // Size after the failure. Paging must still be on, so a later arrival at the end has
            // to load more than this.
            val size = grid!!.userList.size
            // Back to the top first, so the next scroll to the end is a new arrival at the last
            // cell.
            rv.scrollToPosition(0)
            advance(20)
            idleUntil { rv.scrollToPosition(rv.adapter.itemCount - 1); advance(20); grid!!.userList.size > size }
        } finally {
            synchronized(StubServer.lock) { extra.forEach { StubServer.users.remove(it.id) } }
        }
    }
}
