/*
 * Covers the launch screen's version check and routing. StubServer.latestVersion, minVersion and
 * apkPath drive an optional or forced update dialog, a download that opens the package installer,
 * and download failures. A stored token leads to MainActivity, or to RecommendActivity for a woman
 * until recommendDate is today. A rejected token leads to LoginActivity, and an account with state
 * 1 gets a blocking alert. tearDown restores the three server fields after each test.
 */
package com.pa.pianai.account

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import com.liulishuo.filedownloader.services.FileDownloadService
import com.liulishuo.filedownloader.util.FileDownloadProperties
import com.pa.pianai.R
import com.pa.pianai.app.activity.LaunchActivity
import com.pa.pianai.app.activity.LoginActivity
import com.pa.pianai.app.activity.MainActivity
import com.pa.pianai.app.activity.RecommendActivity
import com.pa.pianai.clickText
import com.pa.pianai.idleUntil
import com.pa.pianai.lastToast
import com.pa.pianai.launch
import com.pa.pianai.model.bean.Token
import com.pa.pianai.model.enum_.Gender
import com.pa.pianai.nextStarted
import com.pa.pianai.startServer
import com.pa.pianai.utils.AppUtils
import com.pa.pianai.utils.PreferenceUtils
import com.pa.pianai.viewsWithText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.Shadows.shadowOf
import stub.server.StubServer
import java.io.File
import java.net.URL
import java.util.Date
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class StartJobTest {
    @Before
    fun setUp() = startServer()

    @After
    fun tearDown() {
        // Restored to the values the other tests run with, where launch shows no update dialog.
        StubServer.latestVersion = 332
        StubServer.minVersion = 0
        StubServer.apkPath = "/files/app.apk"
    }

    private fun started(launch: LaunchActivity) = nextStarted(launch).component?.className

    @Test
    fun updateDialogSkipOrNoDownload() {
        StubServer.latestVersion = 333
        val optional = launch(LaunchActivity::class.java)
        // The dialog appears only after the version request returns, so the test polls for it.
        idleUntil { latestDialog()?.isShowing == true }
        val dialog = latestDialog()!!
        // Skipping an optional update continues the normal routing, which is login here because no
        // token is stored.
        clickText(dialog.window!!.decorView, "暂不更新")
        assertEquals(LoginActivity::class.java.name, started(optional))

        StubServer.minVersion = 333
        // With minVersion equal to the latest version the update is forced, and an empty apkPath
        // leaves nothing to download.
        StubServer.apkPath = ""
        val forced = launch(LaunchActivity::class.java)
        // Waits for a new dialog object, since the first dialog stays the latest until one
        // appears.
        idleUntil { latestDialog() !== dialog }
        val root = latestDialog()!!.window!!.decorView
        assertTrue(viewsWithText(root, "暂不更新").isEmpty())
        clickText(root, "立即升级")
        assertEquals("无法下载最新版本", lastToast())
        // The forced screen closes itself after the toast.
        idleUntil(5000) { forced.isFinishing }
    }

    @Test
    fun forcedUpdateDownloadsApkAndOpensInstaller() {
        StubServer.latestVersion = 333
        StubServer.minVersion = 333
        val activity = launch(LaunchActivity::class.java)
        idleUntil { latestDialog()?.isShowing == true }
        // One JVM, one process: FileDownloader's own "process.non-separate=true" mode (no assets in this build)
        FileDownloadProperties::class.java.getField("processNonSeparate").apply { isAccessible = true }
                .setBoolean(FileDownloadProperties.getImpl(), true)
        clickText(latestDialog()!!.window!!.decorView, "立即升级")
        // The tap replaces the update dialog with a progress dialog, which is now the latest.
        val progress = latestDialog()!!
        assertTrue(progress.isShowing && viewsWithText(progress.window!!.decorView, "新版本下载中").isNotEmpty())
        // Robolectric starts no services: run the one the library asked for
        val app = shadowOf(activity.application)
        idleUntil { app.peekNextStartedService() != null }
        // Creating the requested service by hand and sending it one start command lets the queued
        // download begin.
        Robolectric.buildService(FileDownloadService.SharedMainProcessService::class.java, app.nextStartedService)
                .create().startCommand(0, 1)
        var install: Intent? = null   // the library hands its events over with short main-looper delays
        // Each pass advances the looper by 20ms so the library's delayed callbacks arrive, until
        // the installer intent is recorded.
        idleUntil { ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); install = shadowOf(activity).nextStartedActivity; install != null }
        assertEquals(Intent.ACTION_VIEW, install!!.action)
        assertEquals("application/vnd.android.package-archive", install!!.type)
        // Fetches the file straight from the server and requires the download to match it byte for
        // byte and be over 100,000 bytes.
        val served = URL(activity.getString(R.string.api_base_url) + "files/app.apk").readBytes()
        assertTrue(served.size > 100_000 && served.contentEquals(File(install!!.data!!.path).readBytes()))
        assertTrue(!progress.isShowing)

        // a failed download closes its progress too (the service is running by now)
        StubServer.apkPath = "/files/none.apk"
        // The new launch still sees a forced update, now pointing at a missing file.
        launch(LaunchActivity::class.java)
        // Needs a dialog that is both new and showing, since the old progress dialog stays the
        // latest until then.
        idleUntil { latestDialog() !== progress && latestDialog()?.isShowing == true }
        clickText(latestDialog()!!.window!!.decorView, "立即升级")
        val failing = latestDialog()!!
        idleUntil { ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); lastToast() == "下载失败" }
        // The failure both shows a toast and closes the progress dialog.
        assertTrue(!failing.isShowing)
    }

    @Test
    fun storedTokenOpensMainOrDailyRecommend() {
        freshAccount(Gender.Male)
        // Clearing me makes the launch fetch the user again with the stored token.
        AppUtils.me = null
        assertEquals(MainActivity::class.java.name, started(launch(LaunchActivity::class.java)))

        val woman = freshAccount(Gender.Female)
        AppUtils.me = null
        // A woman without today's recommendDate goes to the recommend screen, and the launch
        // reloads me for her.
        assertEquals(RecommendActivity::class.java.name, started(launch(LaunchActivity::class.java)))
        assertEquals(woman.id, AppUtils.me?.id)

        // With today stored, the same woman goes straight to the main screen.
        PreferenceUtils.recommendDate = Date()
        assertEquals(MainActivity::class.java.name, started(launch(LaunchActivity::class.java)))
    }

    @Test
    fun rejectedTokenOpensLoginAndBannedAccountAlerts() {
        // The server rejects this token, so launch falls back to login.
        AppUtils.token = Token("Bearer", "no-such-token", "x", 1)
        assertEquals(LoginActivity::class.java.name, started(launch(LaunchActivity::class.java)))

        val user = freshAccount(Gender.Male)
        // Setting state to 1 is what makes this launch show the banned alert.
        synchronized(StubServer.lock) { StubServer.users[user.id]!!.state = 1 }
        // Captured first because an alert left over from an earlier test may still be the latest.
        val before = ShadowAlertDialog.getLatestAlertDialog()
        val banned = launch(LaunchActivity::class.java)
        idleUntil { ShadowAlertDialog.getLatestAlertDialog().let { it != null && it !== before && it.isShowing } }
        val alert = ShadowAlertDialog.getLatestAlertDialog()
        assertNotSame(before, alert)
        assertEquals("账号已被封禁,请联系客服", shadowOf(alert).message.toString())
        // Confirming the alert closes the screen without opening another.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { banned.isFinishing }
        assertTrue(banned.isFinishing)
        assertEquals(null, shadowOf(banned).nextStartedActivity)
    }
}
