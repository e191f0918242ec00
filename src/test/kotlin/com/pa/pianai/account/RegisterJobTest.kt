/*
 * Walks the register screen end to end. A woman fills every field through its dialogs and wheels
 * and picks an avatar from a simulated photo result. She is sent to RecommendActivity, and each
 * value is checked on the server account. A man is stopped until he gives a name, then sent to
 * MainActivity with show_recommend set.
 */
package com.pa.pianai.account

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.aigestudio.wheelpicker.WheelPicker
import com.facebook.drawee.view.SimpleDraweeView
import com.pa.pianai.app.activity.MainActivity
import com.pa.pianai.app.activity.RecommendActivity
import com.pa.pianai.app.activity.RegisterActivity
import com.pa.pianai.clickText
import com.pa.pianai.idleUntil
import com.pa.pianai.lastToast
import com.pa.pianai.launch
import com.pa.pianai.nextStarted
import com.pa.pianai.startServer
import com.pa.pianai.utils.AppUtils
import com.pa.pianai.viewsOf
import com.pa.pianai.viewsWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.server.StubServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RegisterJobTest {
    @Before
    fun setUp() = startServer()

    private fun dialog() = latestDialog() as AlertDialog

    private fun confirm() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idles the main looper so the button handler and the row update run before the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The value shown in the row labelled [label]. */
    private fun rowValue(activity: Activity, label: String): String {
        val row = viewsWithText(activity.window.decorView, label).first().parent as ViewGroup
        // Assumes the label's parent row holds the value TextView at child index 2; a change to
        // the row layout breaks every rowValue check.
        return (row.getChildAt(2) as TextView).text.toString()
    }

    private fun setName(register: RegisterActivity, name: String) {
        clickText(register, "昵称")
        viewsOf(dialog().window!!.decorView, EditText::class.java).first().setText(name)
        confirm()
    }

    @Test
    fun womanFillsEverythingAndGetsDailyRecommend() {
        val register = launch(RegisterActivity::class.java)
        // A name of only spaces counts as empty.
        setName(register, "   ")
        assertEquals("亲,您输入的昵称为空,可别为难我哦", lastToast())
        setName(register, "一二三四五六七八九")
        // A nine-character name is cut to its first seven characters.
        assertEquals("一二三四五六七", rowValue(register, "昵称"))

        clickText(register, "女")
        clickText(register, "填写更多资料,男神主动来找")
        clickText(register, "年龄")
        // Item 7 shows 25, so if ages run one year per item the list starts at 18.
        shadowOf(dialog()).clickOnItem(7)
        assertEquals("25", rowValue(register, "年龄"))

        // a flick down the province wheel, confirmed before it settles: the settled province with its own city
        clickText(register, "城市")
        val flicked = viewsOf(dialog().window!!.decorView, WheelPicker::class.java).first()
        val t = SystemClock.uptimeMillis()
        // Four events half a second apart: down, a 20px move past the touch slop, a jump to 400px,
        // then up. Confirm runs while the wheel is still moving from this.
        listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 20f, MotionEvent.ACTION_MOVE to 400f, MotionEvent.ACTION_UP to 400f)
                .forEachIndexed { i, (action, dy) -> flicked.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 500L, action, 10f, flicked.height / 2f - dy, 0)) }
        confirm()
        // The province and city agree, so the city shown belongs to the province that was read.
        assertEquals("北京 北京", rowValue(register, "城市"))
        Thread.sleep(1100)  // the row takes one tap a second

        clickText(register, "城市")
        val (province, city) = viewsOf(dialog().window!!.decorView, WheelPicker::class.java)
        // a short scroll down the province wheel: 北京 → one of the one-city provinces after it
        val metrics = android.graphics.Paint().apply { textSize = province.itemTextSize.toFloat() }.fontMetrics
        // One item's height is the ceiling of the font's ascent-to-descent span plus itemSpace. A
        // negative drag of 1.2 items moves the wheel down one item; for example, 47px text plus
        // 12px space gives a 70.8px drag.
        drag(province, -1.2f * (Math.ceil((metrics.descent - metrics.ascent).toDouble()).toInt() + province.itemSpace))
        val chosen = province.data[province.currentItemPosition] as String
        assertTrue(chosen in listOf("上海", "天津", "重庆"))
        confirm()
        assertEquals("$chosen $chosen", rowValue(register, "城市"))

        clickText(register, "职业")
        shadowOf(dialog()).clickOnItem(4)
        clickText(register, "身高")
        // Item 35 shows 175cm, so if heights run one centimetre per item the list starts at 140.
        shadowOf(dialog()).clickOnItem(35)
        assertEquals("175cm", rowValue(register, "身高"))

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Tapping the avatar starts the picker only after the camera and storage permissions are
        // granted.
        viewsOf(register.window.decorView, SimpleDraweeView::class.java).first().performClick()
        var pick: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        idleUntil { pick = shadowOf(register).nextStartedActivityForResult; pick != null }
        assertEquals(188, pick!!.requestCode)
        // The picker is started for result with request code 188, and the same intent is also
        // recorded as a plain started activity.
        assertEquals(pick!!.intent, shadowOf(register).nextStartedActivity)
        val photo = File.createTempFile("avatar", ".png").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        // Only a file URI is needed; the bytes are never checked.
        shadowOf(register).receiveResult(pick!!.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))

        clickText(register, "注册")
        assertEquals(RecommendActivity::class.java.name, nextStarted(register).component?.className)
        assertNotNull(AppUtils.token)
        val account = StubServer.users[AppUtils.me!!.id]!!
        // Gender is stored as "F", residence keeps the "province city" text, and me.city gets the
        // city alone.
        assertEquals(listOf("一二三四五六七", "F", 25, "$chosen $chosen", "模特", 175),
                listOf(account.name, account.gender, account.age, account.residence, account.occupation, account.height))
        assertNotNull(account.avatar)
        assertEquals(chosen, AppUtils.me!!.city)
    }

    @Test
    fun manWithoutNameIsStoppedThenOpensMain() {
        val register = launch(RegisterActivity::class.java)
        clickText(register, "注册")
        assertEquals("昵称不能为空", lastToast())
        assertNull(latestDialog())  // register() would show "注册中.." before it sends
        setName(register, "阿明")
        Thread.sleep(1100)
        // Setting the name shows no toast, so the last toast is still the earlier one.
        assertEquals("昵称不能为空", lastToast())
        clickText(register, "注册")
        val next = nextStarted(register)
        assertEquals(MainActivity::class.java.name, next.component?.className)
        // A man goes straight to MainActivity with show_recommend set, instead of to the recommend
        // screen.
        assertTrue(next.getBooleanExtra("show_recommend", false))
        assertEquals("M", StubServer.users[AppUtils.me!!.id]!!.gender)
    }
}
