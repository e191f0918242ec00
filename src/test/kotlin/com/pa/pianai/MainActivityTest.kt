/*
 * Logs in through the real login screen with a known account, then checks the main screen it
 * opens. That screen should show one label for each of its four tabs and start on the first tab,
 * and a tab_index extra should select another tab.
 */
package com.pa.pianai

import android.content.Intent
import com.pa.pianai.app.activity.LoginActivity
import com.pa.pianai.app.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun setUp() = startServer()

    @Test
    fun afterLoginShowsFourTabsAndTabIndexSelects() {
        val login = launch(LoginActivity::class.java)
        // This mobile and password must match an account already on StubServer for the login to
        // reach MainActivity.
        login._ui.mobileView.setText("13800000002")
        login._ui.passwordView.setText("123456")
        clickText(login, "登录")
        val next = nextStarted(login)
        assertEquals(MainActivity::class.java.name, next.component?.className)

        // Launched from the captured intent, since Robolectric records the next activity but does
        // not start it.
        val main = launch(MainActivity::class.java, next)
        listOf("在线", "动态", "消息", "我的").forEach { assertEquals(it, 1, viewsWithText(main.window.decorView, it).size) }
        assertEquals(0, (main.findViewById<android.support.v4.app.FragmentTabHost>(android.R.id.tabhost))!!.currentTab)

        val second = launch(MainActivity::class.java,
                Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("tab_index", 2))
        // The test expects tab_index 2 to select the tab tagged "moment".
        assertEquals("moment", second.findViewById<android.support.v4.app.FragmentTabHost>(android.R.id.tabhost)!!.currentTabTag)
    }
}
