/*
 * Edits the profile form one field at a time, checks the pending changes collected in
 * info.infoMap, then saves them along with a newly picked avatar and compares the server record
 * and AppUtils.me. The second test saves with no changes: the screen only closes, and it warns
 * only when the account has no avatar.
 */
package com.pa.pianai.mine

import android.content.DialogInterface
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.EditText
import com.pa.pianai.app.activity.MineInfoActivity
import com.pa.pianai.clickText
import com.pa.pianai.idleUntil
import com.pa.pianai.lastToast
import com.pa.pianai.launch
import com.pa.pianai.model.enum_.Gender
import com.pa.pianai.startServer
import com.pa.pianai.utils.AppUtils
import com.pa.pianai.viewsWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stub.server.StubServer

@RunWith(RobolectricTestRunner::class)
class MineInfoActivityTest {
    @Before
    fun setUp() = startServer()

    @Test
    fun eachEditReachesInfoMapAndSaveSendsItWithThePickedAvatar() {
        val me = registerFresh(Gender.Female)
        val info = launch(MineInfoActivity::class.java)
        val root = info.window.decorView

        clickText(root, "昵称")
        var dialog = latestDialogView()
        // The counter reads 2/7 for the name the account starts with, so the limit is seven
        // characters.
        assertEquals(1, viewsWithText(dialog, "2/7").size)
        val name = firstOf(dialog, EditText::class.java)
        name.setText("")
        clickText(dialog, "确定")
        // An empty name is refused with a toast, and the same dialog is used again below.
        assertEquals("昵称不能为空", lastToast())
        afterThrottle()
        name.setText("一二三四五六七八九")
        // Nine characters are cut to the first seven, and the counter reads 7/7.
        assertEquals("一二三四五六七", name.text.toString())
        assertEquals(1, viewsWithText(dialog, "7/7").size)
        clickText(dialog, "确定")

        clickText(root, "签名")
        dialog = latestDialogView()
        // Forty characters are typed, and infoMap later holds only thirty.
        firstOf(dialog, EditText::class.java).setText("签".repeat(40))
        clickText(dialog, "确定")

        clickText(root, "年龄")
        // Age, occupation and height each use the first wheel of their dialog.
        scrollWheel(wheels(latestDialogView())[0], 5)
        clickText(root, "职业")
        scrollWheel(wheels(latestDialogView())[0], 3)
        clickText(root, "身高")
        scrollWheel(wheels(latestDialogView())[0], 4)
        clickText(root, "城市")
        // The city dialog has two wheels, province then city.
        val (province, city) = wheels(latestDialogView())
        scrollWheel(province, 2)
        scrollWheel(city, 1)
        // then a flick of the province wheel, confirmed before it settles: 天津 stays, with its city
        val t = SystemClock.uptimeMillis()
        // Four touch events, 500 ms apart, drag the province wheel 200 px upward from its middle,
        // and the dialog is confirmed straight after.
        listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 20f, MotionEvent.ACTION_MOVE to 200f, MotionEvent.ACTION_UP to 200f)
                .forEachIndexed { i, (action, dy) -> province.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 500L, action, 10f, province.height / 2f - dy, 0)) }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs whatever the confirm posted before infoMap is read.
        shadowOf(Looper.getMainLooper()).idle()

        // Snapshots the map so that the assertions compare against the values held at this point.
        val map = HashMap(info.infoMap)
        // Exactly the six edited keys are present, and none for the avatar.
        assertEquals(setOf("name", "autograph", "age", "occupation", "height", "residence"), map.keys)
        assertEquals("签".repeat(30), map["autograph"])
        assertEquals("天津", map["residence"])

        clickText(root, "头像")
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        pick(info, pngFile("mine-info.png"))

        // After saving, each infoMap entry matches the server record, where age and height are
        // stored as numbers.
        clickText(root, "保存")
        idleUntil { info.isFinishing }
        assertEquals("资料上传成功", lastToast())
        val saved = StubServer.users[me.id!!]!!
        assertEquals("一二三四五六七", saved.name)
        assertEquals(map["autograph"], saved.autograph)
        assertEquals(map["age"], saved.age.toString())
        assertEquals(map["occupation"], saved.occupation)
        assertEquals(map["height"], saved.height.toString())
        assertEquals(map["residence"], saved.residence)
        assertNotNull(saved.avatar)
        assertEquals("一二三四五六七", AppUtils.me!!.name)
        assertNotNull(AppUtils.me!!.avatar)
    }

    @Test
    fun saveWithoutChangesOnlyFinishesAndWarnsWhenNoAvatar() {
        registerFresh(Gender.Male)
        val first = launch(MineInfoActivity::class.java)
        clickText(first, "保存")
        // A fresh account without an avatar still finishes, but with a warning.
        assertEquals("您尚未上传头像", lastToast())
        assertTrue(first.isFinishing)

        // Giving the cached profile an avatar URL leaves the second save nothing to warn about,
        // and clearing the toasts makes the null check below prove silence.
        AppUtils.me = AppUtils.me!!.copy(avatar = "http://127.0.0.1:18080/files/a.png")
        ShadowToast.reset()
        val second = launch(MineInfoActivity::class.java)
        clickText(second, "保存")
        assertTrue(second.isFinishing)
        assertNull(lastToast())
    }
}
