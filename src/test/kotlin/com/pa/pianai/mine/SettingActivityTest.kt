/*
 * Robolectric tests of the settings screen and the screens its rows open, run against the
 * StubServer that setUp starts. Each test first calls registerFresh, so AppUtils.token and
 * AppUtils.me are set before any activity is launched. Views are driven by their visible text
 * through clickText and viewsWithText. nextStarted reads the Intent that each tap started, and
 * some of those Intents are then launched to check the screen they lead to. StubServer data is
 * changed only inside synchronized(StubServer.lock), and a second tap on the same row waits out
 * the tap throttle with afterThrottle.
 */
package com.pa.pianai.mine

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.Switch
import com.pa.pianai.app.activity.AboutActivity
import com.pa.pianai.app.activity.AgreementActivity
import com.pa.pianai.app.activity.BindingMobileActivity
import com.pa.pianai.app.activity.ChargeActivity
import com.pa.pianai.app.activity.EnterActivity
import com.pa.pianai.app.activity.LoginActivity
import com.pa.pianai.app.activity.MineInfoActivity
import com.pa.pianai.app.activity.SalesActivity
import com.pa.pianai.app.activity.SettingActivity
import com.pa.pianai.app.activity.SuggestionActivity
import com.pa.pianai.clickText
import com.pa.pianai.idleUntil
import com.pa.pianai.lastToast
import com.pa.pianai.launch
import com.pa.pianai.nextStarted
import com.pa.pianai.startServer
import com.pa.pianai.utils.AppUtils
import com.pa.pianai.utils.PreferenceUtils
import com.pa.pianai.viewsOf
import com.pa.pianai.viewsWithText
import io.rong.imkit.RongIM
import io.rong.imlib.ImStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import stub.server.StubServer
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SettingActivityTest {
    /**
     * startServer runs before every test, so each test can call the server from its first line.
     */
    @Before
    fun setUp() = startServer()

    @Test
    fun switchesAreStoredAndRowsOpenTheStaticScreens() {
        registerFresh()
        val setting = launch(SettingActivity::class.java)
        val root = setting.window.decorView
        // Destructuring takes the first two Switch views in view-tree order, so the test relies on
        // the notification switch coming before the sound switch.
        val (notify, sounds) = allSwitches(root)
        // Each performClick flips a switch. One tap each leaves both preferences false, so both
        // switches must start checked. A second tap on the first switch brings notifiable back to
        // true, which shows that every toggle is written through and not only the first.
        notify.performClick()
        sounds.performClick()
        assertEquals(false, PreferenceUtils.notifiable)
        assertEquals(false, PreferenceUtils.sounds)
        notify.performClick()
        assertEquals(true, PreferenceUtils.notifiable)

        // Several labels open AgreementActivity, so Intents are kept by label. The 免责声明 Intent is
        // reused below to launch the agreement screen with the same extras.
        val opened = mutableMapOf<String, Intent>()
        for ((label, screen) in listOf("吐槽" to SuggestionActivity::class.java, "免责声明" to AgreementActivity::class.java,
                "个人资料" to MineInfoActivity::class.java, "关于我们" to AboutActivity::class.java,
                "常见问题" to AgreementActivity::class.java, "活动相关" to SalesActivity::class.java,
                "使用规范" to AgreementActivity::class.java)) {
            clickText(root, label)
            // nextStarted is called right after each click, so every started Intent is matched to
            // the row that was just tapped.
            opened[label] = nextStarted(setting)
            // The label is passed as the assertion message, so a failure names the row that opened
            // the wrong screen.
            assertEquals(label, screen.name, opened[label]!!.component?.className)
        }

        val about = launch(AboutActivity::class.java).window.decorView
        // Each of these texts must appear exactly once on the about screen.
        listOf("v3.3.2", "全国统一客服电话：4000123456", "工作时间：9:00-18:00（周一至周日）").forEach { assertEquals(it, 1, viewsWithText(about, it).size) }
        val terms = launch(AgreementActivity::class.java, opened["免责声明"]).window.decorView
        assertEquals(1, viewsWithText(terms, "免责声明").size)
        // The text checked is the "content" extra that the settings row put in its Intent, so the
        // agreement screen must show whatever the row sends.
        assertEquals(1, viewsWithText(terms, opened["免责声明"]!!.getStringExtra("content")!!).size)
        val sales = launch(SalesActivity::class.java, opened["活动相关"])
        clickText(sales, "立即购买")
        // The purchase button on the sales screen must start ChargeActivity.
        assertEquals(ChargeActivity::class.java.name, nextStarted(sales).component?.className)

        val suggestion = launch(SuggestionActivity::class.java)
        firstOf(suggestion.window.decorView, EditText::class.java).setText("界面很好看")
        clickText(suggestion, "提交")
        // Three seconds of main-looper time let the submission finish. After that the toast must
        // read 吐槽成功 and the activity must be finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals("吐槽成功", lastToast())
        assertTrue(suggestion.isFinishing)
    }

    @Test
    fun clearCacheEmptiesGlidesDiskCache() {
        registerFresh()
        val app = RuntimeEnvironment.getApplication()
        // image_manager_disk_cache under cacheDir is Glide's default internal disk cache
        // directory. The file written there must be gone after clearing for the test to pass.
        val cached = File(File(app.cacheDir, "image_manager_disk_cache").apply { mkdirs() }, "cached.0")
        cached.writeText("image")
        val setting = launch(SettingActivity::class.java)
        clickText(setting, "清理缓存")
        // The tap must show a dialog at once. The looper clock is then moved past one second, and
        // idleUntil waits until that same dialog has closed before the file is checked.
        val progress = ShadowDialog.getLatestDialog()
        assertTrue(progress.isShowing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        idleUntil { !progress.isShowing }
        assertFalse(cached.exists())
    }

    @Test
    fun logoutAsksForAMobileFirstThenClearsTheLogin() {
        val me = registerFresh()
        val setting = launch(SettingActivity::class.java)
        clickText(setting, "退出登录")
        val alert = ShadowAlertDialog.getLatestAlertDialog()
        // A fresh account has no mobile, so the first tap shows an alert starting 您尚未绑定手机 instead
        // of logging out. Its positive button leads to BindingMobileActivity, and the token stays
        // set.
        assertTrue(shadowOf(alert).message.toString().startsWith("您尚未绑定手机"))
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(BindingMobileActivity::class.java.name, nextStarted(setting).component?.className)
        assertNotNull(AppUtils.token)

        // The mobile is given to the account directly in the server data. For an id of 5, 10000000
        // + 5 = 10000005, which gives "13610000005".
        synchronized(StubServer.lock) { StubServer.users[me.id!!]!!.mobile = "136" + (10000000 + me.id!!) }
        // refreshMe makes the app see the new mobile. Its imToken connects RongIM, and the wait
        // until ImStore records this user lets the logout below show that it clears the IM user.
        RongIM.connect(refreshMe().imToken!!.token, null)
        idleUntil { ImStore.currentUserId == me.id.toString() }
        // Without the wait, this second tap on the same row would fall inside the one-second
        // throttle and be dropped.
        afterThrottle()
        clickText(setting, "退出登录")
        val enter = nextStarted(setting)
        assertEquals(EnterActivity::class.java.name, enter.component?.className)
        // FLAG_ACTIVITY_CLEAR_TASK must be set, so the entry screen replaces the whole task.
        assertTrue(enter.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertNull(AppUtils.token)
        assertNull(ImStore.currentUserId)

        // The entry screen is launched from the logout Intent itself, and its login button must
        // lead to LoginActivity.
        val entry = launch(EnterActivity::class.java, enter)
        clickText(entry, "登录")
        assertEquals(LoginActivity::class.java.name, nextStarted(entry).component?.className)
    }

    /**
     * Returns every Switch under root in the order viewsOf yields them.
     */
    private fun allSwitches(root: android.view.View): List<Switch> = viewsOf(root, Switch::class.java)
}
