/*
 * Robolectric tests drive one user's moments screen against the stub server. They cover a list
 * failure, a list request that fails after its screen has closed, and playing another user's
 * moment. They also walk the upload flow: a verification gate, a size check, a text limit, a
 * successful send, a delete by long-press and the server's moment limit. The upload path goes from
 * the screen's upload control to a content picker, then to the send screen built from the intent
 * the moments screen started, then back to the moments screen as that request's result. Every
 * change to StubServer data is made inside synchronized(StubServer.lock).
 */
package com.pa.pianai.moments

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.widget.EditText
import com.pa.pianai.app.activity.MomentsActivity
import com.pa.pianai.app.activity.SendMomentActivity
import com.pa.pianai.app.activity.VideoActivity
import com.pa.pianai.app.fragment.PersonalMomentFragment
import com.pa.pianai.clickText
import com.pa.pianai.idleUntil
import com.pa.pianai.lastToast
import com.pa.pianai.launch
import com.pa.pianai.model.bean.Token
import com.pa.pianai.model.enum_.Gender
import com.pa.pianai.nextStarted
import com.pa.pianai.startServer
import com.pa.pianai.ui.adapter.MomentRecyclerAdapter
import com.pa.pianai.utils.AppUtils
import com.pa.pianai.viewsWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import io.reactivex.plugins.RxJavaPlugins
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import stub.server.StoredMoment
import stub.server.StubServer
import java.io.File
import java.io.RandomAccessFile
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class UserMomentsTest {
    @Before
    fun setUp() = startServer()

    /**
     * Launches MomentsActivity with userId in the user_id extra and returns it together with its
     * PersonalMomentFragment; the !! fails the test at once if that fragment is absent.
     */
    private fun open(userId: Int): Pair<MomentsActivity, PersonalMomentFragment> {
        val screen = launch(MomentsActivity::class.java,
                Intent(RuntimeEnvironment.getApplication(), MomentsActivity::class.java).putExtra("user_id", userId))
        return Pair(screen, findFragment(screen.supportFragmentManager, PersonalMomentFragment::class.java)!!)
    }

    /**
     * Creates a temp .mp4 in the app cache and sets its length with RandomAccessFile, so the file
     * reports the given size without any data being written; for example, 10L * 1024 * 1024 + 1
     * gives 10485761 bytes.
     */
    private fun video(bytes: Long): File = File.createTempFile("my clip", ".mp4", RuntimeEnvironment.getApplication().cacheDir)
            .also { f -> RandomAccessFile(f, "rw").use { it.setLength(bytes) } }

    /** Upload button → picker → the SendMomentActivity it opens for [file]. */
    private fun pickVideo(screen: MomentsActivity, file: File): Pair<Intent, SendMomentActivity> {
        // The upload control is taken as the last child of the parent of the first view showing
        // the section title, so this lookup depends on that layout order.
        val upload = viewsWithText(screen.window.decorView, "我的动态").first().parent as android.view.ViewGroup
        upload.getChildAt(upload.childCount - 1).performClick()
        // The click must start a GET_CONTENT request for a result; the test then answers it with
        // RESULT_OK and the file's Uri, as if the user had picked that file.
        val pick = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // Handling the pick must start the send screen for request code 123, with the file Uri's
        // string as the path extra; the returned intent is later given back to the moments screen
        // as that request's result.
        val send = shadowOf(screen).nextStartedActivityForResult
        assertEquals(123, send.requestCode)
        assertEquals("file://" + file.path, send.intent.getStringExtra("path"))
        return Pair(send.intent, launch(SendMomentActivity::class.java, send.intent))
    }

    @Test
    fun listErrorAndAnotherUsersMomentForAVipMan() {
        signIn(Gender.Male) { vipState = 2 }                 // no lollipops, but lifetime VIP
        // A list opened for user id -1 must end in the list error toast.
        open(-1)
        idleUntil { lastToast() == "动态列表获取异常" }

        // left while the list loads: its failure, which comes after, finds no screen and stays quiet
        val errors = mutableListOf<Throwable>()
        // Undeliverable Rx errors are collected instead of thrown, so a failure that reached a
        // destroyed screen would appear in errors.
        RxJavaPlugins.setErrorHandler { errors.add(it) }
        val token = AppUtils.token
        // The invalid token makes the list request fail; the saved real token is put back
        // afterwards.
        AppUtils.token = Token("Bearer", "invalid", "invalid", 0)
        try {
            // Holding the server lock keeps the request unanswered while the activity is created
            // and destroyed, so its failure arrives only after the screen is gone.
            synchronized(StubServer.lock) {
                Robolectric.buildActivity(MomentsActivity::class.java, Intent(RuntimeEnvironment.getApplication(),
                        MomentsActivity::class.java).putExtra("user_id", 10004)).setup().pause().stop().destroy()
            }
            // Twenty-five rounds of 20 ms looper time plus 20 ms of real sleep give the late
            // failure time to arrive and be handled.
            repeat(25) { idleFor(20); Thread.sleep(20) }
        } finally { RxJavaPlugins.reset() }
        AppUtils.token = token
        // Comparing with an empty list shows any collected error in the failure message.
        assertEquals(emptyList<Throwable>(), errors)

        val (screen, list) = open(10004)
        // Only user 10004's CHECKED moments on the server are expected; both id lists are sorted
        // because the order is not asserted.
        val expected = synchronized(StubServer.lock) { StubServer.moments.values.filter { it.userId == 10004 && it.state == "CHECKED" }.map { it.id } }
        idleUntil { list.momentList.map { it.id }.sorted() == expected.sorted() }
        val rv = findView(list.view!!, RecyclerView::class.java)!!
        (row(rv, 0) as MomentRecyclerAdapter.ItemView).thumbView.performClick()
        // Tapping the first row's thumbnail must start VideoActivity.
        val play = nextStarted(screen)
        assertEquals(VideoActivity::class.java.name, play.component?.className)
    }

    @Test
    fun uploadGateSendChecksUploadDeleteAndLimit() {
        // With authState 2, the upload tap must show the verification dialog instead of the
        // picker.
        val me = signIn(Gender.Female) { authState = 2 }
        val (screen, list) = open(me.id!!)
        val upload = viewsWithText(screen.window.decorView, "我的动态").first().parent as android.view.ViewGroup
        upload.getChildAt(upload.childCount - 1).performClick()
        assertEquals(1, viewsWithText(ShadowDialog.getLatestDialog().window!!.decorView, "只有认证的用户才能上传动态,请先认证").size)
        ShadowDialog.getLatestDialog().dismiss()
        // Both the server's copy and the cached AppUtils.me are raised to authState 4, so the next
        // upload tap gets past the gate.
        synchronized(StubServer.lock) { serverMe().authState = 4 }
        AppUtils.me = AppUtils.me!!.copy(authState = 4)
        Thread.sleep(1100)

        // too big: refused, nothing left spinning
        val big = pickVideo(screen, video(10L * 1024 * 1024 + 1)).second
        clickText(big, "发送")
        assertEquals("视频太大无法上传", lastToast())
        // A null latest dialog counts as not showing, so no progress dialog may be left open after
        // the refusal.
        assertFalse(ShadowDialog.getLatestDialog()?.isShowing ?: false)

        // text over 40 refused; upload → "上传成功", the list reloads
        Thread.sleep(1100)
        val (sent, send) = pickVideo(screen, video(2048))
        val input = findView(send.window.decorView, EditText::class.java)!!
        // Forty-one characters are entered; the field must show the limit toast and keep only 40
        // of them.
        input.setText("一".repeat(41))
        assertEquals("不能超过40个字符", lastToast())
        assertEquals(40, input.text.length)
        clickText(send, "发送")
        idleUntil { lastToast() == "上传成功" }
        assertEquals(Activity.RESULT_OK, shadowOf(send).resultCode)
        assertTrue(send.isFinishing)
        // The saved send intent is handed back to the moments screen with RESULT_OK, which must
        // reload the list to the single new moment.
        shadowOf(screen).receiveResult(sent, Activity.RESULT_OK, null)
        assertEquals(1, list.momentList.size)
        assertEquals("一".repeat(40), list.momentList[0].text)
        assertEquals(1, AppUtils.me!!.momentCount)

        // own moment: long-press → delete
        val rv = findView(list.view!!, RecyclerView::class.java)!!
        (row(rv, 0) as MomentRecyclerAdapter.ItemView).thumbView.performLongClick()
        // Item 0 of the long-press menu is the delete action.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        idleUntil { lastToast() == "删除成功" }
        assertEquals(0, list.momentList.size)
        assertEquals(0, AppUtils.me!!.momentCount)
        assertTrue(synchronized(StubServer.lock) { StubServer.moments.values.none { it.userId == me.id } })

        // the server's limit
        synchronized(StubServer.lock) {
            // The first stored moment supplies the thumb and video; ids are 950000 + id * 10 + k
            // for k from 1 to MAX_MOMENTS, so id 10005 with k 1 gives 1050051.
            val m = StubServer.moments.values.first()
            for (k in 1..StubServer.MAX_MOMENTS) StubServer.moments[950000 + me.id!! * 10 + k] =
                    StoredMoment(950000 + me.id!! * 10 + k, me.id!!, "x", m.thumb, m.video, 15, Date(), 5)
        }
        Thread.sleep(1100)
        val full = pickVideo(screen, video(2048)).second
        clickText(full, "发送")
        idleUntil { lastToast() == "上传视频数量已达上限" }
        // Removes all of this user's moments, including the ones added above, so they do not carry
        // over.
        synchronized(StubServer.lock) { StubServer.moments.values.removeAll { it.userId == me.id } }
    }
}
