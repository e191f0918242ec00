/*
 * Drives PersonalActivity under Robolectric against the stub server, and each test creates the
 * accounts it looks at. target registers a female account and lets a block edit that account's
 * server record. shown launches the profile and returns only once the "ID: <id>" line exists, so
 * callers can assert on the profile's fields straight away. has asserts that a text occurs exactly
 * once. becomeVip changes the signed-in user's vipState on the server and then refetches
 * AppUtils.me, so the tests open new profiles after calling it to see the VIP view.
 */
package com.pa.pianai.lists

import android.content.Intent
import com.pa.pianai.R
import com.pa.pianai.app.activity.AuthActivity
import com.pa.pianai.app.activity.ChargeActivity
import com.pa.pianai.app.activity.GalleryActivity
import com.pa.pianai.app.activity.MomentsActivity
import com.pa.pianai.app.activity.PersonalActivity
import com.pa.pianai.clickText
import com.pa.pianai.http.Http
import com.pa.pianai.idleUntil
import com.pa.pianai.lastToast
import com.pa.pianai.launch
import com.pa.pianai.model.enum_.Gender
import com.pa.pianai.model.repository.UserRepository
import com.pa.pianai.nextStarted
import com.pa.pianai.startServer
import com.pa.pianai.utils.AppUtils
import com.pa.pianai.viewsOf
import com.pa.pianai.viewsWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import stub.server.Account
import stub.server.StoredMoment
import stub.server.StoredPhoto
import stub.server.StubServer
import java.util.Date

/** A user's profile (PersonalActivity "id"). */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @Before
    fun setUp() = startServer()

    /** A fresh account to look at, set up on the server by [init]. */
    private fun target(init: Account.() -> Unit = {}): Int {
        // The second part of what register returns is used as the new account's id; the account is
        // female whoever is signed in.
        val id = register(Gender.Female).second
        // The record is edited while StubServer.lock is held, as every other server edit in these
        // tests is, and the !! fails the test if the id was not stored.
        synchronized(StubServer.lock) { StubServer.users[id]!!.init() }
        return id
    }

    private fun profile(id: Int): PersonalActivity =
            launch(PersonalActivity::class.java, Intent(RuntimeEnvironment.application, PersonalActivity::class.java).putExtra("id", id))

    /**
     * Waiting for the ID line keeps the assertions that follow from running before the profile has
     * been filled in.
     */
    private fun shown(id: Int): PersonalActivity = profile(id).also { a -> idleUntil { viewsWithText(a.root(), "ID: $id").isNotEmpty() } }

    /**
     * The expected text also serves as the assertion message, so a failure names the line; a
     * duplicate fails just as an absence does.
     */
    private fun has(a: PersonalActivity, text: String) = assertEquals(text, 1, viewsWithText(a.root(), text).size)

    private fun becomeVip() {
        // The signed-in account must exist in AppUtils.me and on the server, or the !! chain
        // throws.
        synchronized(StubServer.lock) { StubServer.users[AppUtils.me!!.id!!]!!.vipState = 1 }
        // Only the server record changed above, so the profile is fetched again to bring the new
        // vipState into the app.
        AppUtils.me = Http.service.me(AppUtils.token!!.authorization).blockingGet()
    }

    @Test
    fun showsInfoWithContactRulesGreetsAndOpensChat() {
        val me = signUp(Gender.Male)
        // hidden makes its WeChat id visible (wxState 1) but not its mobile; open makes its mobile
        // visible (mobileState 1), though it has none, and keeps WeChat hidden; the VIP checks at
        // the end depend on these settings.
        val hidden = target { wx = "wx_abc"; wxState = 1 }
        val open = target { mobileState = 1 }
        val a = shown(hidden)
        // For a non-VIP viewer, age and city show, but both contact lines read as VIP-only.
        listOf("年龄: 25", "城市: 深圳", "手机: 仅对VIP用户开放", "微信: 仅对VIP用户开放").forEach { has(a, it) }

        clickImage(a.root(), R.mipmap.ic_hi_small)
        // The greeting counts as sent once the server lists hidden among the users greeted by me;
        // the cached user is then marked as no longer greetable.
        idleUntil { hidden in greetedBy(me.id!!) }
        assertFalse(UserRepository.getById(hidden)!!.hiEnabled)
        advance(600)
        // After the delay, no visible image still shows the greet icon, so the button disappears
        // once a greeting has been sent.
        assertTrue(viewsOf(a.root(), android.widget.ImageView::class.java).none { it.isShown && org.robolectric.Shadows.shadowOf(it.drawable).createdFromResId == R.mipmap.ic_hi_small })

        clickImage(a.root(), R.mipmap.ic_send_msg)
        // The chat is started through a URI: the last path segment selects a private conversation
        // and targetId carries the profile's id.
        val chat = nextStarted(a)
        assertEquals("$hidden", chat.data!!.getQueryParameter("targetId"))
        assertEquals("private", chat.data!!.lastPathSegment)

        becomeVip()
        // With VIP: for hidden, the mobile stays 保密 and the WeChat id shows; for open, the empty
        // mobile reads 未填写 and WeChat stays 保密.
        listOf("手机: 保密", "微信: wx_abc").forEach { has(shown(hidden), it) }
        listOf("手机: 未填写", "微信: 保密").forEach { has(shown(open), it) }
    }

    @Test
    fun moreMenuBlocksAndReports() {
        val me = signUp(Gender.Male)
        val t = target()
        val a = shown(t)
        // Opens the more menu and taps a single item, pausing after each step.
        fun menu(item: String) {
            clickImage(a.root(), R.mipmap.ic_more)
            advance(400)
            clickText(a, item)
            advance(400)
        }
        menu("加入黑名单")
        idleUntil { lastToast() == "成功加入至黑名单" }
        // The block is checked on the server, in my account's blocked set.
        assertTrue(synchronized(StubServer.lock) { t in StubServer.users[me.id!!]!!.blocked })
        Thread.sleep(1100)   // the menu's taps are throttled to one a second
        // Blocking the same user again is answered with 已添加 instead of the success toast.
        menu("加入黑名单")
        idleUntil { lastToast() == "已添加" }

        menu("举报")
        idleUntil { lastToast() == "举报已提交" }
        Thread.sleep(1100)
        // A second report of the same user is refused with its own toast.
        menu("举报")
        idleUntil { lastToast() == "你已举报过该用户" }
    }

    @Test
    fun photosRowOpensGalleryAndMomentsRowIsGated() {
        val t = target()
        synchronized(StubServer.lock) {
            // The row id 800000 + t is derived from the target, so the finally block can remove
            // exactly these rows.
            StubServer.photos[800000 + t] = StoredPhoto(800000 + t, t, "/files/none.png", 300, 400, Date())
            // The moment's text "视频$t" is the label the test taps on the profile's moments row.
            StubServer.moments[800000 + t] = StoredMoment(800000 + t, t, "视频$t", "/files/none.png", "/files/none.mp4", 15, Date(), 5)
        }
        try {
            // A female viewer who taps the moments row gets a dialog whose 立即认证 leads to
            // AuthActivity.
            signUp(Gender.Female)
            var a = shown(t)
            clickText(a, "视频$t")
            clickText(ShadowDialog.getLatestDialog().window!!.decorView, "立即认证")
            assertEquals(AuthActivity::class.java.name, nextStarted(a).component?.className)

            // A male non-VIP gets the membership dialog instead, and its 去充值 leads to
            // ChargeActivity.
            signUp(Gender.Male)
            a = shown(t)
            clickText(a, "视频$t")
            val dialog = ShadowDialog.getLatestDialog().window!!.decorView
            assertEquals(1, viewsWithText(dialog, "开通会员查看用户所有动态").size)
            clickText(dialog, "去充值")
            assertEquals(ChargeActivity::class.java.name, nextStarted(a).component?.className)

            becomeVip()
            a = shown(t)
            clickText(a, "视频$t")
            // Once the viewer is VIP, the row opens MomentsActivity directly, with the target's id
            // passed as user_id.
            val moments = nextStarted(a)
            assertEquals(MomentsActivity::class.java.name, moments.component?.className)
            assertEquals(t, moments.getIntExtra("user_id", -1))
            // The photos row is reached through its right-arrow image, and it opens
            // GalleryActivity for the same user.
            clickImage(a.root(), R.mipmap.ic_arrow_right, 0)
            val gallery = nextStarted(a)
            assertEquals(GalleryActivity::class.java.name, gallery.component?.className)
            assertEquals(t, gallery.getIntExtra("user_id", -1))
        } finally {
            // The injected photo and moment are removed whether or not the assertions passed.
            synchronized(StubServer.lock) { StubServer.photos.remove(800000 + t); StubServer.moments.remove(800000 + t) }
        }
    }

    @Test
    fun badIdAndBannedUser() {
        signUp(Gender.Male)
        // Id -1 matches no account: loading fails with a toast, and tapping send message then
        // refuses with 用户异常 instead of starting a chat.
        val a = profile(-1)
        idleUntil { lastToast() == "获取用户信息异常" }
        clickImage(a.root(), R.mipmap.ic_send_msg)
        assertEquals("用户异常", lastToast())

        // An account with state 1 is shown as banned.
        val banned = target { state = 1 }
        val b = profile(banned)
        // The ban cover already exists in the layout, so single() finds it at once; the test then
        // waits only for it to become visible.
        val cover = viewsWithText(b.root(), "该用户已被封禁").single()
        idleUntil { cover.isShown }
    }
}
