/*
 * Tests the RecentFragment photo feed: paging, stopping after an empty page, pull-to-refresh, what
 * a photo tap does for viewers with different rights, and the like, profile and chat actions.
 * Photos added to StubServer.photos are recorded in added and removed by tearDown after each test.
 * visibleCount works out from server data how many photos the feed can show. openFeed waits for
 * the first page of at most 20. Rows are re-read with row after each change, so the assertions use
 * the view holder currently bound to position 0.
 */
package com.pa.pianai.moments

import android.content.Intent
import android.support.v7.widget.RecyclerView
import com.github.piasy.biv.view.BigImageView
import com.pa.pianai.app.activity.MainActivity
import com.pa.pianai.app.activity.PersonalActivity
import com.pa.pianai.app.activity.PhotoActivity
import com.pa.pianai.app.fragment.RecentFragment
import com.pa.pianai.http.Http
import com.pa.pianai.launch
import com.pa.pianai.lastToast
import com.pa.pianai.idleUntil
import com.pa.pianai.model.bean.Token
import com.pa.pianai.model.enum_.Gender
import com.pa.pianai.nextStarted
import com.pa.pianai.startServer
import com.pa.pianai.ui.adapter.PhotoRecyclerAdapter
import com.pa.pianai.ui.widget.circlerefresh.CircleRefreshLayout
import com.pa.pianai.utils.AppUtils
import com.pa.pianai.viewsWithText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import stub.server.StoredPhoto
import stub.server.StubServer
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class RecentFeedTest {
    /**
     * Ids of photos this test added. tearDown removes exactly these.
     */
    private val added = mutableListOf<Int>()

    @Before
    fun setUp() = startServer()

    /**
     * Runs after each test, removing the added photos under the lock.
     */
    @After
    fun tearDown() = synchronized(StubServer.lock) { added.forEach { StubServer.photos.remove(it) } }

    /** Adds an old photo of a seed user to the server (ids far above the server's own). */
    private fun addPhoto() = synchronized(StubServer.lock) {
        // The first stored photo provides the path, so an added photo points at an image the
        // server already has.
        val p = StubServer.photos.values.first()
        val id = 900000 + added.size + (StubServer.photos.keys.max() ?: 0)
        // The time is 1000 ms plus the id after the epoch, so among added photos a larger id is
        // newer.
        StubServer.photos[id] = StoredPhoto(id, 10002, p.path, 300, 400, Date(1000L + id))
        added.add(id)
    }

    private fun visibleCount() = synchronized(StubServer.lock) {
        // Counts photos that are CHECKED, belong to someone other than the current user, and whose
        // owner exists, is not staff and has state 0.
        StubServer.photos.values.count { it.state == "CHECKED" && it.userId != AppUtils.me!!.id && StubServer.users[it.userId]?.let { u -> !u.staff && u.state == 0 } == true }
    }

    private fun openFeed(): Pair<MainActivity, RecentFragment> {
        val main = launch(MainActivity::class.java,
                Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("tab_index", 2))
        val feed = findFragment(main.supportFragmentManager, RecentFragment::class.java)!!
        // The first page holds at most 20 photos.
        idleUntil { feed.photoList.size == Math.min(20, visibleCount()) }
        return Pair(main, feed)
    }

    @Test
    fun loadsLoadsMoreStopsAfterEmptyPageAndRefreshes() {
        // A VIP viewer.
        signIn(Gender.Male) { vipState = 1 }
        // At least 23 photos, so a second page must be loaded after the first 20.
        while (visibleCount() < 23) addPhoto()
        val (_, feed) = openFeed()
        val rv = findView(feed.view!!, RecyclerView::class.java)!!

        // a failed load-more leaves paging on: back at the end, the feed asks again
        val token = AppUtils.token
        // An invalid token makes the load-more fail. The test waits for the failure toast,
        // restores the token and scrolls back so the next scroll can ask again.
        AppUtils.token = Token("Bearer", "invalid", "invalid", 0)
        scrollToEnd(rv)
        idleUntil { lastToast() == "加载信息失败,请重试" }
        AppUtils.token = token
        rv.scrollToPosition(0); idleFor(100)

        scrollToEnd(rv)
        idleUntil { feed.photoList.size == visibleCount() }
        // All photos are loaded, so this request returns an empty page. Afterwards the adapter
        // must show no row beyond the photos.
        scrollToEnd(rv)                                     // an empty page turns load-more off
        idleUntil { rv.adapter.itemCount == feed.photoList.size }
        val size = feed.photoList.size
        // A new photo exists on the server, yet scrolling to the end must not fetch again. Forty
        // rounds of 20 ms looper time plus a real 20 ms sleep give a request time to answer, and
        // the size must stay the same.
        addPhoto()
        scrollToEnd(rv)
        repeat(40) { idleFor(20); Thread.sleep(20) }
        assertEquals("no request after the empty page", size, feed.photoList.size)

        rv.scrollToPosition(0); idleFor(100)
        // The refresh must bring back exactly page 0 from the API, with the same ids in the same
        // order.
        pullDown(findView(feed.view!!, CircleRefreshLayout::class.java)!!)
        idleUntil { feed.photoList.size == 20 }
        assertEquals(Http.service.photos(AppUtils.token!!.authorization, 0).blockingGet().map { it.id }, feed.photoList.map { it.id })
    }

    @Test
    fun photoTapsFollowTheViewersRightAndRowActionsWork() {
        // A female viewer with authState 0.
        val viewer = signIn(Gender.Female)                  // authState 0: no right to view
        val (main, feed) = openFeed()
        val rv = findView(feed.view!!, RecyclerView::class.java)!!
        val photo = feed.photoList[0]
        val item = row(rv, 0) as PhotoRecyclerAdapter.ItemView

        item.thumbView.performClick(); idleFor(10)
        // Without the right to view, the tap shows a dialog with 立即认证.
        assertEquals(1, viewsWithText(ShadowDialog.getLatestDialog().window!!.decorView, "立即认证").size)
        ShadowDialog.getLatestDialog().dismiss()

        Thread.sleep(1100)
        // Only the local copy changes, to a male, and the same tap then shows the VIP alert
        // instead.
        AppUtils.me = viewer.copy(gender = Gender.Male)      // a male without VIP gets the VIP offer
        item.thumbView.performClick(); idleFor(10)
        assertEquals("成为VIP, 让你在十里寸光内无人能抵挡", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        ShadowAlertDialog.getLatestAlertDialog().dismiss()

        Thread.sleep(1100)
        synchronized(StubServer.lock) { serverMe().authState = 2 }
        // With authState 2 set on the server, me is re-read from it, so the tap below opens the
        // photo.
        AppUtils.me = Http.service.me(AppUtils.token!!.authorization).blockingGet()
        // The read count is taken before the tap. Opening the photo must raise the server count by
        // one, and the row must then show that new count.
        val reads = synchronized(StubServer.lock) { StubServer.photos[photo.id]!!.readCount }
        item.thumbView.performClick()
        val open = nextStarted(main)
        assertEquals(PhotoActivity::class.java.name, open.component?.className)
        assertEquals(photo.url, open.getStringExtra("photo"))
        idleUntil { synchronized(StubServer.lock) { StubServer.photos[photo.id]!!.readCount } == reads + 1 }
        idleUntil { viewsWithText(row(rv, 0), "${reads + 1}人看过").size == 1 }

        // the photo screen shows that URL through the app's loader
        val photoScreen = launch(PhotoActivity::class.java, open)
        val big = findView(photoScreen.window.decorView, BigImageView::class.java)!!
        // Waits until BigImageView holds a file, which must not be empty.
        idleUntil { big.currentImageFile != null }
        assertTrue(big.currentImageFile!!.length() > 0)

        // like once
        val likes = photo.likes
        // The first like must put this viewer in the photo's likedBy on the server.
        row(rv, 0).let { (it as PhotoRecyclerAdapter.ItemView).likeView.performClick() }
        idleFor(500)
        idleUntil { synchronized(StubServer.lock) { viewer.id in StubServer.photos[photo.id]!!.likedBy } }
        Thread.sleep(1100)
        (row(rv, 0) as PhotoRecyclerAdapter.ItemView).likeView.performClick()
        // After a second tap, likes is only one above the start and isLiked is true, so the second
        // tap neither removes the like nor adds another.
        idleFor(500)
        assertEquals(likes + 1, feed.photoList[0].likes)
        assertTrue(feed.photoList[0].isLiked)

        // avatar → profile; 聊一聊 → private chat
        (row(rv, 0) as PhotoRecyclerAdapter.ItemView).avatarView.performClick()
        val profile = nextStarted(main)
        assertEquals(PersonalActivity::class.java.name, profile.component?.className)
        // The avatar opens PersonalActivity with the owner's id in "id".
        assertEquals(photo.userId, profile.getIntExtra("id", -1))
        (row(rv, 0) as PhotoRecyclerAdapter.ItemView).chatView.performClick()
        val chat = nextStarted(main)
        // The chat Intent carries the owner's id as the targetId query parameter.
        assertEquals(photo.userId.toString(), chat.data?.getQueryParameter("targetId"))

        // the photo's owner, signed in on this screen, can't chat with themself
        Thread.sleep(1100)
        // Signs in as the photo's owner, with a mobile built from the id: for userId 10002, 10002
        // % 10000 = 2 gives "13800000002".
        val owner = Http.service.login("1380000%04d".format(photo.userId!! % 10000), "123456").blockingGet()
        AppUtils.token = owner
        AppUtils.me = Http.service.me(owner.authorization).blockingGet()
        (row(rv, 0) as PhotoRecyclerAdapter.ItemView).chatView.performClick()
        // The row's photo now belongs to the signed-in user, so the chat tap shows a toast and
        // opens no chat.
        assertEquals("不能与自己聊天", lastToast())
        assertNotNull(main)
    }
}
