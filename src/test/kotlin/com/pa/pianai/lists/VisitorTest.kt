/*
 * Checks the recent-visitors screen for a non-VIP viewer and then a VIP viewer. Opening
 * VisitorActivity fills PreferenceUtils.visitors, and the test compares that list with what is on
 * screen. The first test fills UserRepository from the nearby endpoint before opening the screen.
 * The second test empties the repository and caches only a man, and expects an empty list but a
 * working screen.
 */
package com.pa.pianai.lists

import android.content.Intent
import android.view.View
import com.pa.pianai.R
import com.pa.pianai.app.activity.ChargeActivity
import com.pa.pianai.app.activity.PersonalActivity
import com.pa.pianai.app.activity.VisitorActivity
import com.pa.pianai.clickText
import com.pa.pianai.http.Http
import com.pa.pianai.idleUntil
import com.pa.pianai.launch
import com.pa.pianai.model.enum_.Gender
import com.pa.pianai.model.repository.UserRepository
import com.pa.pianai.nextStarted
import com.pa.pianai.startServer
import com.pa.pianai.utils.AppUtils
import com.pa.pianai.utils.PreferenceUtils
import com.pa.pianai.viewsOf
import com.pa.pianai.viewsWithText
import org.jetbrains.anko.dip
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.server.StubServer

/** Recent visitors (VisitorActivity "最近来访"). */
@RunWith(RobolectricTestRunner::class)
class VisitorTest {
    @Before
    fun setUp() = startServer()

    @Test
    fun nonVipSeesTheTeaserAndVipTheList() {
        val me = signUp(Gender.Male)
        // the users the 新人 list would have cached
        Http.service.nearby(AppUtils.token!!.authorization, 0).blockingGet().forEach { UserRepository.updateOrCreate(it) { _, n -> n } }

        // As a male non-VIP, opening the screen stores six female visitors.
        val teaser = launch(VisitorActivity::class.java)
        val visitors = PreferenceUtils.visitors
        assertEquals(6, visitors.size)
        assertTrue(visitors.all { it.gender == Gender.Female })
        // The teaser reads 5人 and shows the last stored visitor's name.
        assertEquals(1, viewsWithText(teaser.root(), "5人").size)
        assertEquals(1, viewsWithText(teaser.root(), visitors.last.name!!).size)
        // the online dots sit 5dp above the avatars' lower edge
        viewsOf(teaser.root(), android.widget.ImageView::class.java)
                .filter { shadowOf(it.drawable).createdFromResId == R.drawable.shape_online_dot }
                .forEach { assertEquals(teaser.dip(5), (it.parent as View).height - it.bottom) }
        // The teaser's 立即开通 button leads to ChargeActivity.
        clickText(teaser, "立即开通")
        assertEquals(ChargeActivity::class.java.name, nextStarted(teaser).component?.className)

        synchronized(StubServer.lock) { StubServer.users[me.id!!]!!.vipState = 1 }
        // VIP is set on the server and refetched into AppUtils.me before a new VisitorActivity is
        // launched, so this one shows the list.
        AppUtils.me = Http.service.me(AppUtils.token!!.authorization).blockingGet()
        val list = launch(VisitorActivity::class.java)
        // Each of the first three visitors appears in the list; the name is also the assertion
        // message.
        visitors.take(3).forEach { assertTrue(it.name, viewsWithText(list.root(), it.name!!).isNotEmpty()) }
        clickText(list, visitors[0].name!!)
        val next = nextStarted(list)
        assertEquals(PersonalActivity::class.java.name, next.component?.className)
        // Tapping a visitor opens their profile, with their id in the "id" extra.
        assertEquals(visitors[0].id, next.getIntExtra("id", -1))
    }

    @Test
    fun opensWhenOnlySameGenderUsersAreCached() {
        // Starting from an empty repository, the only cached user will be the man added below.
        clearUserRepository()
        signUp(Gender.Male)
        // a man's profile seen from chat caches him
        val other = register(Gender.Male).second
        val profile = launch(PersonalActivity::class.java, Intent(RuntimeEnvironment.application, PersonalActivity::class.java).putExtra("id", other))
        // The profile's load is what caches the man, so the test waits for it before closing the
        // profile.
        idleUntil { UserRepository.getById(other) != null }
        profile.finish()

        val teaser = launch(VisitorActivity::class.java)
        // With only a same-gender user cached, no visitors are stored, yet the teaser still opens
        // and shows 立即开通.
        assertEquals(0, PreferenceUtils.visitors.size)
        assertTrue(viewsWithText(teaser.root(), "立即开通").first().isShown)
    }
}
