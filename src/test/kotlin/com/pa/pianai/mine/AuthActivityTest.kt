/*
 * Exercises the verification task screen and the verification form. On the task screen, with an
 * incomplete profile, 提交 and 上传 only toast. Once the server profile is filled in, 提交 opens
 * AuthInfoActivity. authState 1 shows 审核中 and authState 2 opens the gallery from 上传. The form test
 * triggers each field check in turn, then sends a real SMS code and picture, and expects the new
 * authState and mobile on the client and an account for that mobile on the server.
 */
package com.pa.pianai.mine

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.pa.pianai.app.activity.AuthActivity
import com.pa.pianai.app.activity.AuthInfoActivity
import com.pa.pianai.app.activity.GalleryActivity
import com.pa.pianai.app.activity.MineInfoActivity
import com.pa.pianai.clickText
import com.pa.pianai.idleUntil
import com.pa.pianai.lastToast
import com.pa.pianai.launch
import com.pa.pianai.model.enum_.Gender
import com.pa.pianai.nextStarted
import com.pa.pianai.startServer
import com.pa.pianai.utils.AppUtils
import com.pa.pianai.viewsOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stub.server.StubServer
import java.io.File
import java.io.RandomAccessFile
import java.util.Random

@RunWith(RobolectricTestRunner::class)
class AuthActivityTest {
    @Before
    fun setUp() = startServer()

    /**
     * Clearing earlier toasts first means a null result shows that the click raised no toast, not
     * an older one.
     */
    private fun toastOf(root: View, label: String): String? {
        ShadowToast.reset()
        clickText(root, label)
        return lastToast()
    }

    @Test
    fun taskRowsOpenByCompletionAndAuthState() {
        val me = registerFresh()
        var auth = launch(AuthActivity::class.java)
        // Both later tasks are blocked until the profile task is done.
        assertEquals("请先完成前置任务", toastOf(auth.window.decorView, "提交"))
        assertEquals("请先完成前置任务", toastOf(auth.window.decorView, "上传"))
        clickText(auth, "待完善")
        assertEquals(MineInfoActivity::class.java.name, nextStarted(auth).component?.className)

        val account = StubServer.users[me.id!!]!!
        synchronized(StubServer.lock) {
            // Filling these six fields on the server completes the profile task once refreshMe has
            // brought them into the client.
            account.apply { avatar = "/files/x.png"; age = 25; residence = "成都"; occupation = "教师"; height = 165; autograph = "你好" }
        }
        refreshMe()
        // Each state change is followed by refreshMe and a new launch of AuthActivity.
        auth = launch(AuthActivity::class.java)
        clickText(auth, "提交")
        assertEquals(AuthInfoActivity::class.java.name, nextStarted(auth).component?.className)

        synchronized(StubServer.lock) { account.authState = 1 }
        refreshMe()
        auth = launch(AuthActivity::class.java)
        // At authState 1 the row reads 审核中, and tapping it repeats that text as a toast.
        assertEquals("审核中", toastOf(auth.window.decorView, "审核中"))

        synchronized(StubServer.lock) { account.authState = 2 }
        refreshMe()
        auth = launch(AuthActivity::class.java)
        // At authState 2, 上传 opens the gallery for the signed-in user.
        clickText(auth, "上传")
        val gallery = nextStarted(auth)
        assertEquals(GalleryActivity::class.java.name, gallery.component?.className)
        assertEquals(me.id, gallery.getIntExtra("user_id", -1))
    }

    @Test
    fun submitChecksEachFieldThenStoresAuthStateAndMobile() {
        registerFresh(Gender.Female)
        grantPickerPermissions()
        val info = launch(AuthInfoActivity::class.java)
        val root = info.window.decorView
        // Finds a form field by its hint; first() throws if no field matches.
        fun byHint(hint: String): TextView = viewsOf(root, TextView::class.java).first { it.hint?.toString() == hint }

        // Each 提交 reports the first missing field: name, then age, then photo.
        assertEquals("姓名不能为空", toastOf(root, "提交"))
        afterThrottle()
        byHint("请输入真实姓名").text = "王小花"
        assertEquals("年龄不能为空", toastOf(root, "提交"))
        afterThrottle()
        byHint("请输入您的年龄").performClick()
        // Confirming the age picker without scrolling is enough to set an age.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals("照片不能为空", toastOf(root, "提交"))

        val photo = viewsOf(root, SimpleDraweeView::class.java).first()
        photo.performClick()
        val big = File(RuntimeEnvironment.getApplication().cacheDir, "big photo.jpg")
        // setLength makes the file one byte over 1 GiB (1073741825 bytes) without writing data,
        // which is enough to trip the size check.
        RandomAccessFile(big, "rw").use { it.setLength(1024L * 1024 * 1024 + 1) }
        pick(info, big)
        afterThrottle()
        assertEquals("图片太大无法上传", toastOf(root, "提交"))
        // After the size error, no dialog is left showing.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing)
        big.delete()

        val mobile = "137" + (10000000 + Random().nextInt(89999999))
        byHint("请输入手机号码").text = mobile
        clickText(root, "获取验证码")
        idleUntil { lastToast() == "验证码已发送" }
        // The code the server logged for this number is typed in.
        byHint("请输入验证码").text = StubServer.smsLog.last { it.first == mobile }.second
        photo.performClick()
        pick(info, pngFile("auth photo.png"))
        afterThrottle()
        clickText(root, "提交")
        // The test waits for the form to finish, and only then checks the toast.
        idleUntil { info.isFinishing }
        assertEquals("认证提交成功", lastToast())
        assertEquals(1, AppUtils.me!!.authState)
        assertEquals(mobile, AppUtils.me!!.mobile)
        // The server now finds an account by the new mobile.
        assertNotEquals(null, StubServer.userByMobile(mobile))
    }

}
