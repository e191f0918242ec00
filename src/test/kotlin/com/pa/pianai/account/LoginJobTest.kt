/*
 * Drives the login screen through its two empty-field toasts, a wrong password, and an IM connect
 * failure. Neither failure may store a token or open another screen. ImStore.reachable is switched
 * off for one test and put back after each test.
 */
package com.pa.pianai.account

import android.text.InputType
import com.pa.pianai.app.activity.LoginActivity
import com.pa.pianai.clickText
import com.pa.pianai.idleUntil
import com.pa.pianai.lastToast
import com.pa.pianai.launch
import com.pa.pianai.startServer
import com.pa.pianai.utils.AppUtils
import io.rong.imlib.ImStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginJobTest {
    @Before
    fun setUp() = startServer()

    @After
    fun tearDown() {
        // Restored so that IM connections in later tests succeed.
        ImStore.reachable = true
    }

    /** The login button takes one tap a second. */
    private fun tapLogin(login: LoginActivity) {
        // Waits past the one-tap-a-second guard; an earlier tap would be ignored, and the toast
        // check would see the previous message.
        Thread.sleep(1100)
        clickText(login, "登录")
    }

    @Test
    fun checksFieldsAndRejectsWrongPassword() {
        val login = launch(LoginActivity::class.java)
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, login._ui.passwordView.inputType)
        tapLogin(login)
        assertEquals("手机号码不能为空", lastToast())
        login._ui.mobileView.setText("13800000004")
        tapLogin(login)
        assertEquals("密码不能为空", lastToast())

        login._ui.passwordView.setText("654321")
        tapLogin(login)
        // The generic failure toast follows the server's message, so the test waits for it and
        // then checks that the earlier toast was shown too.
        idleUntil { lastToast() == "登陆失败" }
        assertTrue(toastShown("手机号或密码错误"))
        assertNull(AppUtils.token)
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun imConnectErrorShowsItsCode() {
        ImStore.reachable = false
        val login = launch(LoginActivity::class.java)
        login._ui.mobileView.setText("13800000005")
        login._ui.passwordView.setText("123456")
        tapLogin(login)
        idleUntil { lastToast()?.startsWith("RC_NET_UNAVAILABLE") == true }
        // me is already set by the HTTP login even though the IM step fails afterwards.
        assertEquals(10005, AppUtils.me?.id)
        assertNull(shadowOf(login).nextStartedActivity)
    }
}
