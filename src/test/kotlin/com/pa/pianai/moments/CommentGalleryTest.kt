/*
 * Tests the comment screen reached from the moments list, and the user photo gallery seen both by
 * other users and by its owner. signIn adds an account to StubServer and signs it in. The tests
 * then fetch the expected data straight from Http.service and compare it with the lists the
 * activities hold. Some changes are made only to AppUtils.me, so that what the screen decides
 * changes without a server round trip. Server data is edited under StubServer.lock, and a
 * one-second sleep comes before each repeated tap that the app throttles.
 */
package com.pa.pianai.moments

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.pa.pianai.app.activity.ChargeActivity
import com.pa.pianai.app.activity.CommentActivity
import com.pa.pianai.app.activity.GalleryActivity
import com.pa.pianai.app.activity.MainActivity
import com.pa.pianai.app.activity.PhotoActivity
import com.pa.pianai.app.fragment.PrivateFragment
import com.pa.pianai.clickText
import com.pa.pianai.http.Http
import com.pa.pianai.idleUntil
import com.pa.pianai.lastToast
import com.pa.pianai.launch
import com.pa.pianai.model.enum_.Gender
import com.pa.pianai.nextStarted
import com.pa.pianai.startServer
import com.pa.pianai.ui.adapter.MomentRecyclerAdapter
import com.pa.pianai.utils.AppUtils
import com.pa.pianai.utils.DatabaseUtils
import com.pa.pianai.viewsWithText
import org.junit.Assert.assertEquals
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
import java.io.File
import java.io.RandomAccessFile
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class CommentGalleryTest {
    @Before
    fun setUp() = startServer()

    /**
     * The decor view is read again on every call, so after a new dialog appears it returns that
     * dialog's views.
     */
    private fun dialogView(): View = ShadowDialog.getLatestDialog().window!!.decorView

    /** The comment screen for the moment shown at [pos] in the 空间 list, opened by its comment button. */
    private fun openComments(main: MainActivity, space: PrivateFragment, id: Int): CommentActivity {
        val rv = findView(space.view!!, RecyclerView::class.java)!!
        // The row position is looked up by moment id in the fragment's momentList, so the moment
        // must already be loaded. If it is not, indexOfFirst gives -1, no view holder is found and
        // the test fails.
        val item = row(rv, space.momentList.indexOfFirst { it.id == id }) as MomentRecyclerAdapter.ItemView
        // infoViewList[1] is the row's comment button. PrivateMomentsTest checks that this index
        // starts CommentActivity with the moment id.
        item.infoViewList[1].performClick()
        // The started Intent is launched as the CommentActivity. The wait lasts until the latest
        // dialog, if there is one, is no longer showing.
        val screen = launch(CommentActivity::class.java, nextStarted(main))
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing != true }
        return screen
    }

    @Test
    fun commentsLockedUntilBoughtMergedAndKept() {
        // A male account with 20 lollipops.
        signIn(Gender.Male) { lollipop = 20 }
        val auth = AppUtils.token!!.authorization
        val all = Http.service.moments(auth, 0).blockingGet()
        // Picks the first moment whose comment list is non-empty and whose comments are all timed
        // before now. Its comments are the server list that the screen is compared against later.
        val talked = all.first { m -> Http.service.getCommentsByMoment(auth, m.id).blockingGet().let { it.isNotEmpty() && it.all { c -> c.time.before(Date()) } } }
        // A different moment that has a cost and that this account has not bought.
        val locked = all.first { it.id != talked.id && it.cost > 0 }
        // Buying through the API marks talked as bought before any screen opens.
        Http.service.buyMoment(auth, talked.id).blockingGet()
        // tab_index 2 opens the main screen on the tab whose PrivateFragment findFragment then
        // finds.
        val main = launch(MainActivity::class.java,
                Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("tab_index", 2))
        val space = findFragment(main.supportFragmentManager, PrivateFragment::class.java)!!
        // openComments can only find the row once the bought moment is in the list.
        idleUntil { space.momentList.any { it.id == talked.id } }

        val shut = openComments(main, space, locked.id)
        // For an unbought moment the notice is visible and the parent of the EditText, the input
        // bar, is GONE.
        assertEquals(View.VISIBLE, viewsWithText(shut.window.decorView, "只有看过视频的用户才能评论")[0].visibility)
        assertEquals(View.GONE, (findView(shut.window.decorView, EditText::class.java)!!.parent as View).visibility)

        // The sleep waits out the throttle before the next tap on a comment button.
        Thread.sleep(1100)
        val open = openComments(main, space, talked.id)
        val server = Http.service.getCommentsByMoment(auth, talked.id).blockingGet().map { it.content }
        // The screen's comments must equal the server's, in the same order.
        assertEquals(server, open.commentList.map { it.content })
        val input = findView(open.window.decorView, EditText::class.java)!!
        assertEquals(View.VISIBLE, (input.parent as View).visibility)
        input.setText("你好呀")
        // IME_ACTION_SEND submits the comment. It must be appended at the end of the screen's list
        // and stored in the local database.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND)
        assertEquals("你好呀", open.commentList.last().content)
        assertTrue(DatabaseUtils.getAllComments().any { it.momentId == talked.id && it.content == "你好呀" })

        Thread.sleep(1100)
        val again = openComments(main, space, talked.id)
        // On reopening, the locally stored comment comes first, followed by the server comments.
        // For server ["a","b"] the expected list is ["你好呀","a","b"].
        assertEquals(listOf("你好呀") + server, again.commentList.map { it.content })
    }

    @Test
    fun othersGalleryBlursBeyondTheFirstForViewersWithoutTheRight() {
        signIn(Gender.Male)                                  // no VIP
        // user_id 10002 opens another user's gallery.
        val screen = launch(GalleryActivity::class.java,
                Intent(RuntimeEnvironment.getApplication(), GalleryActivity::class.java).putExtra("user_id", 10002))
        val urls = Http.service.getPhotosByUser(AppUtils.token!!.authorization, 10002).blockingGet().map { it.url }
        // Waits until the screen's photo URLs equal the server's, in order.
        idleUntil { screen.photoList.map { it.url } == urls }
        val rv = findView(screen.window.decorView, RecyclerView::class.java)!!

        row(rv, 0).performClick()
        val photo = nextStarted(screen)
        assertEquals(PhotoActivity::class.java.name, photo.component?.className)
        // The first photo opens PhotoActivity with its URL in the "photo" extra.
        assertEquals(urls[0], photo.getStringExtra("photo"))

        row(rv, 1).performClick()
        // Tapping the second photo shows a dialog instead of opening it, and its 去开通 button starts
        // ChargeActivity with index 1.
        assertEquals(1, viewsWithText(dialogView(), "开通会员查看所有照片").size)
        clickText(dialogView(), "去开通")
        val charge = nextStarted(screen)
        assertEquals(ChargeActivity::class.java.name, charge.component?.className)
        assertEquals(1, charge.getIntExtra("index", -1))

        Thread.sleep(1100)
        // Only the local copy of me becomes female. The same tap now shows a different dialog, so
        // the gender in AppUtils.me decides which offer is shown.
        AppUtils.me = AppUtils.me!!.copy(gender = Gender.Female)
        row(rv, 1).performClick()
        assertEquals(1, viewsWithText(dialogView(), "完成认证任务无限制浏览用户照片!").size)
    }

    @Test
    fun ownGalleryUploadChecksLimitAndDelete() {
        val me = signIn(Gender.Female)                       // not verified
        val screen = launch(GalleryActivity::class.java,
                Intent(RuntimeEnvironment.getApplication(), GalleryActivity::class.java).putExtra("user_id", me.id!!))
        // The upload control is the last child of the parent of the first view showing 照片.
        val bar = viewsWithText(screen.window.decorView, "照片").first().parent as ViewGroup
        val upload = bar.getChildAt(bar.childCount - 1)
        // Waits out the throttle, taps upload and answers the picker request with a new temporary
        // file. A positive bytes makes a file of exactly that length through setLength. Zero
        // writes 1024 bytes whose values count up and wrap every 256.
        fun pick(bytes: Long) {
            Thread.sleep(1100)
            upload.performClick()
            val request = shadowOf(screen).nextStartedActivityForResult
            val file = File.createTempFile("my pic", ".png", RuntimeEnvironment.getApplication().cacheDir)
            if (bytes > 0) RandomAccessFile(file, "rw").use { it.setLength(bytes) }
            else file.writeBytes(ByteArray(1024) { it.toByte() })
            shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }

        upload.performClick()
        // Before verification, the upload tap shows this dialog and starts no picker.
        assertEquals(1, viewsWithText(dialogView(), "只有认证的用户才能上传照片,请先认证").size)
        ShadowDialog.getLatestDialog().dismiss()
        // authState 2 is set on both the server and the local me, so both sides treat the account
        // as verified.
        synchronized(StubServer.lock) { serverMe().authState = 2 }
        AppUtils.me = AppUtils.me!!.copy(authState = 2)

        // 10 × 1024 × 1024 + 1 = 10485761 bytes, one byte over 10 MiB, must be refused with the
        // too-large toast.
        pick(10L * 1024 * 1024 + 1)
        assertEquals("图片太大无法上传", lastToast())
        pick(0)
        // A small file uploads, and both the screen's list and me.photoCount become 1.
        idleUntil { lastToast() == "上传成功" }
        assertEquals(1, screen.photoList.size)
        assertEquals(1, AppUtils.me!!.photoCount)

        val rv = findView(screen.window.decorView, RecyclerView::class.java)!!
        // A long press opens an alert, and its first item deletes the photo, taking both counts
        // back to 0.
        row(rv, 0).performLongClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        idleUntil { lastToast() == "删除成功" }
        assertEquals(0, screen.photoList.size)
        assertEquals(0, AppUtils.me!!.photoCount)

        synchronized(StubServer.lock) {
            // Fills the server with MAX_PHOTOS photos for this user, reusing the first stored
            // photo's path. The ids are 950000 + id × 10 + k, so id 30001 and k 1 give 1250011.
            val p = StubServer.photos.values.first()
            for (k in 1..StubServer.MAX_PHOTOS) StubServer.photos[950000 + me.id!! * 10 + k] =
                    StoredPhoto(950000 + me.id!! * 10 + k, me.id!!, p.path, 300, 400, Date())
        }
        // With the server at its maximum, the next upload must be refused with the limit toast.
        pick(0)
        idleUntil { lastToast() == "上传照片数量已达上限" }
        // Removes every photo of this user, so the seeded photos do not stay on the server after
        // the test.
        synchronized(StubServer.lock) { StubServer.photos.values.removeAll { it.userId == me.id } }
    }
}
