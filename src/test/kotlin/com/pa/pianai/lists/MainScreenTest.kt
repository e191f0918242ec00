/*
 * Robolectric tests for MainActivity against the stub server, each run on a fresh male account
 * from signUp, which sets AppUtils.token and AppUtils.me. One test opens the recommend overlay
 * through show_recommend and checks that its one-tap greeting reaches the server for exactly the
 * users shown. The other switches tabs by tag and waits for the list pages to fill again after
 * being left and returned to.
 */
package com.pa.pianai.lists

import android.content.Intent
import android.support.v4.app.FragmentTabHost
import android.support.v7.widget.RecyclerView
import android.view.View
import com.pa.pianai.app.activity.MainActivity
import com.pa.pianai.app.fragment.OnlineSubFragment
import com.pa.pianai.app.fragment.RecentFragment
import com.pa.pianai.clickText
import com.pa.pianai.http.Http
import com.pa.pianai.idleUntil
import com.pa.pianai.launch
import com.pa.pianai.model.enum_.Gender
import com.pa.pianai.startServer
import com.pa.pianai.utils.AppUtils
import com.pa.pianai.viewsOf
import com.pa.pianai.viewsWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** MainActivity: tab switching and the recommend overlay ("tab_index" is in MainActivityTest). */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @Before
    fun setUp() = startServer()

    @Test
    fun recommendOverlayGreetsTheUsersShown() {
        val me = signUp(Gender.Male)
        // Fetched with the same token before launch. The overlay is expected to show the first six
        // of this same list.
        val recommended = Http.service.recommend(AppUtils.token!!.authorization).blockingGet()
        val main = launch(MainActivity::class.java,
                Intent(RuntimeEnvironment.application, MainActivity::class.java).putExtra("show_recommend", true))
        val title = viewsWithText(main.root(), "告诉Ta们,我来了").single()
        idleUntil { title.isShown }
        // Each of the first six names appears once under the title's parent. The name doubles as
        // the assertion message.
        recommended.take(6).forEach { assertEquals(it.name, 1, viewsWithText(title.parent as View, it.name!!).size) }

        clickText(main, "一键打招呼")
        assertFalse(title.isShown)
        // Greeting is asynchronous. The test is done when the server's greeted set equals those
        // six ids.
        idleUntil { greetedBy(me.id!!) == recommended.take(6).map { it.id!! }.toSet() }
    }

    @Test
    fun tabsSwitchAndTheirPagesComeBack() {
        signUp(Gender.Male)
        val main = launch(MainActivity::class.java)
        val tabHost = main.findViewById<FragmentTabHost>(android.R.id.tabhost)!!
        idleUntil { fragmentOf(main, OnlineSubFragment::class.java)?.userList?.isNotEmpty() == true }
        // what a tap on a tab does (the tab indicators have no clickable parent under Robolectric)
        listOf("moment", "message", "mine", "online", "moment").forEach { tag ->
            tabHost.setCurrentTabByTag(tag)
            // Moving the looper on 20 ms lets the fragment transaction for the new tab run before
            // the tag is read.
            advance(20)
            assertEquals(tag, tabHost.currentTabTag)
        }
        val feed = fragmentOf(main, RecentFragment::class.java)!!
        val photos = viewsOf(feed.view!!, RecyclerView::class.java).first()
        // The moment feed has to lay out rows after its tab was shown once during the loop.
        idleUntil { photos.isShown && photos.childCount > 0 }
        tabHost.setCurrentTabByTag("online")
        advance(20)
        val grid = fragmentOf(main, OnlineSubFragment::class.java)!!
        val rv = viewsOf(grid.view!!, RecyclerView::class.java).first()
        // Coming back to online after leaving it must show the grid with rows again, not an empty
        // page.
        idleUntil { rv.isShown && rv.childCount > 0 }
    }
}
