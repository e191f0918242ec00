/*
 * Tests the mine tab of MainActivity, opened with tab_index 3. One test checks the header texts of
 * a VIP account and that each row starts the matching screen with its extras. Another uploads an
 * avatar and a cover through the picker dialog, including empty files that must fail with a toast
 * and a run with AppUtils.me cleared that must raise no RxJava errors. The last denies the
 * picker's permission and expects a toast that names which picture cannot be set.
 */
package com.pa.pianai.mine

import android.content.Intent
import com.pa.pianai.app.activity.AccountActivity
import com.pa.pianai.app.activity.AuthActivity
import com.pa.pianai.app.activity.ChargeActivity
import com.pa.pianai.app.activity.GalleryActivity
import com.pa.pianai.app.activity.MainActivity
import com.pa.pianai.app.activity.MomentsActivity
import com.pa.pianai.app.activity.MyRedEnvelopeActivity
import com.pa.pianai.app.activity.SettingActivity
import com.pa.pianai.app.activity.VisitorActivity
import com.pa.pianai.clickText
import com.pa.pianai.idleUntil
import com.pa.pianai.lastToast
import com.pa.pianai.launch
import com.pa.pianai.model.enum_.Gender
import com.pa.pianai.nextStarted
import com.pa.pianai.startServer
import com.pa.pianai.utils.AppUtils
import com.pa.pianai.viewsOf
import com.pa.pianai.viewsWithText
import com.facebook.drawee.view.SimpleDraweeView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import io.reactivex.plugins.RxJavaPlugins
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import stub.server.StubServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MineFragmentTest {
    @Before
    fun setUp() = startServer()

    /**
     * tab_index 3 opens MainActivity on the mine tab.
     */
    private fun mineTab(): MainActivity = launch(MainActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("tab_index", 3))

    /** The header's two image views: cover first, then avatar. */
    private fun images(main: MainActivity): List<SimpleDraweeView> = viewsOf(main.window.decorView, SimpleDraweeView::class.java)

    @Test
    fun showsMeAndOpensItsScreens() {
        val me = registerFresh(Gender.Male)
        // VIP and a lollipop count of 23 are set on the server, and refreshMe brings them into the
        // header.
        synchronized(StubServer.lock) { StubServer.users[me.id!!]!!.apply { vipState = 1; lollipop = 23 } }
        refreshMe()
        val main = mineTab()
        val root = main.window.decorView
        listOf("ID:${me.id}", "新人", "会员", "23", "充值VIP").forEach { assertTrue(it, viewsWithText(root, it).isNotEmpty()) }
        // 会员 matches more than one view; the last of them must be visible.
        assertEquals(android.view.View.VISIBLE, viewsWithText(root, "会员").last().visibility)

        val opened = listOf("认证任务" to AuthActivity::class.java, "充值VIP" to ChargeActivity::class.java,
                "账号安全" to AccountActivity::class.java, "红包" to MyRedEnvelopeActivity::class.java,
                "最近来访" to VisitorActivity::class.java, "设置" to SettingActivity::class.java,
                "照片" to GalleryActivity::class.java, "动态" to MomentsActivity::class.java)
        // Every row is tapped on the same activity, and nextStarted returns the intent that the
        // tap started.
        for ((label, screen) in opened) {
            clickText(root, label)
            val next = nextStarted(main)
            assertEquals(label, screen.name, next.component?.className)
            // 充值VIP opens charging at index 1; 照片 and 动态 pass my id, with -2 as the default so a
            // missing extra fails.
            when (label) {
                "充值VIP" -> assertEquals(1, next.getIntExtra("index", 0))
                "照片", "动态" -> assertEquals(me.id, next.getIntExtra("user_id", -2))
            }
        }
    }

    @Test
    fun avatarAndCoverUploadAndTheirErrors() {
        val me = registerFresh(Gender.Female)
        grantPickerPermissions()
        val main = mineTab()
        // The destructuring depends on the header listing the cover before the avatar.
        val (cover, avatar) = images(main)

        avatar.performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        pick(main, pngFile("avatar.png"))
        idleUntil { AppUtils.me?.avatar != null }
        // The client's avatar must end with the value stored on the server, so the client may hold
        // a longer form of it.
        assertTrue(AppUtils.me!!.avatar!!.endsWith(StubServer.users[me.id!!]!!.avatar!!))

        cover.performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        pick(main, pngFile("cover.png"))
        idleUntil { AppUtils.me?.cover != null }
        assertNotEquals(null, StubServer.users[me.id!!]!!.cover)

        afterThrottle()
        avatar.performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        // An empty file makes the avatar upload fail with 头像上传失败,请重试.
        pick(main, File.createTempFile("empty", ".png", RuntimeEnvironment.getApplication().cacheDir))
        idleUntil { lastToast() == "头像上传失败,请重试" }

        cover.performClick()
        // Item 0 with the same empty file gives the cover's failure toast instead.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        pick(main, File.createTempFile("empty", ".png", RuntimeEnvironment.getApplication().cacheDir))
        idleUntil { lastToast() == "封面上传失败,请重试" }

        // with no profile cached, both uploads still end quietly and leave it uncached
        AppUtils.me = null
        afterThrottle()
        val errors = mutableListOf<Throwable>()
        // Errors that would otherwise reach RxJava's global handler are collected, so a failing
        // path shows up in the assertion below.
        RxJavaPlugins.setErrorHandler { errors.add(it) }
        try {
            for (image in listOf(avatar, cover)) {
                image.performClick()
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
                pick(main, pngFile("again.png"))
                // The latest dialog closing is taken as the sign that the upload ended.
                idleUntil { !ShadowDialog.getLatestDialog().isShowing }
            }
        } finally { RxJavaPlugins.reset() }
        // No uncaught errors were raised, and the uploads did not bring the cached profile back.
        assertEquals(emptyList<Throwable>(), errors)
        assertEquals(null, AppUtils.me)
    }

    @Test
    fun deniedPermissionsTellWhichPictureCannotBeSet() {
        registerFresh(Gender.Male)
        val main = mineTab()
        val (cover, avatar) = images(main)
        cover.performClick()
        // Permissions were never granted, so denying the request makes each image toast which
        // picture it was for.
        denyPermissionRequest(main)
        assertEquals("相关权限被禁止,无法设置封面", lastToast())
        avatar.performClick()
        denyPermissionRequest(main)
        assertEquals("相关权限被禁止,无法设置头像", lastToast())
    }
}
