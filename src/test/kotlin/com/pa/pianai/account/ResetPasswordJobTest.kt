/*
 * Tests the password screen in both modes chosen by the type extra. In "forget" mode the user
 * types a mobile, gets a code that StubServer logs, and sets a password that is checked for length
 * and match, then logs in with it. In "reset" mode the code goes to the logged-in account's own
 * mobile: a made-up code fails and the logged code succeeds.
 */
package com.pa.pianai.account

import android.content.Intent
import android.text.InputType
import com.pa.pianai.app.activity.LoginActivity
import com.pa.pianai.app.activity.MainActivity
import com.pa.pianai.app.activity.ResetPasswordActivity
import com.pa.pianai.clickText
import com.pa.pianai.http.Http
import com.pa.pianai.idleUntil
import com.pa.pianai.lastToast
import com.pa.pianai.launch
import com.pa.pianai.model.enum_.Gender
import com.pa.pianai.nextStarted
import com.pa.pianai.startServer
import com.pa.pianai.utils.AppUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stub.server.StubServer

@RunWith(RobolectricTestRunner::class)
class ResetPasswordJobTest {
    @Before
    fun setUp() = startServer()

    private fun open(type: String) = launch(ResetPasswordActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), ResetPasswordActivity::class.java).putExtra("type", type))

    /**
     * editMap is keyed by each field's label, and the !! fails if the mode has no such field.
     */
    private fun field(screen: ResetPasswordActivity, name: String) = screen._ui.editMap[name]!!

    /** Sends the code and returns it as the SMS log has it. */
    private fun sendCode(screen: ResetPasswordActivity, mobile: String): String {
        clickText(screen, "发送验证码")
        // Waits for both the SMS log entry and the button's countdown text, so the code exists and
        // the send has finished.
        idleUntil { StubServer.smsLog.any { it.first == mobile } && screen._ui.sendVcodeBtn.text.startsWith("重新获取") }
        // last picks the newest code when the same mobile was sent more than once.
        return StubServer.smsLog.last { it.first == mobile }.second
    }

    private fun submit(screen: ResetPasswordActivity, pw1: String, pw2: String) {
        field(screen, "设置密码").setText(pw1)
        field(screen, "确认密码").setText(pw2)
        // Waits past the one-tap-a-second guard on the submit button.
        Thread.sleep(1100)
        clickText(screen, "确认提交")
    }

    @Test
    fun forgottenPasswordSetBySmsCodeThenLogsIn() {
        val mobile = randomMobile()
        // The mobile and password are set on the new account so the screen can find it; the
        // session is then cleared, as after a logout.
        freshAccount(Gender.Female, mobile)
        AppUtils.token = null
        AppUtils.me = null
        val screen = open("forget")
        listOf("设置密码", "确认密码").forEach {
            assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, field(screen, it).inputType)
        }
        // A ten-digit number starting with 2 is rejected before any request is sent.
        field(screen, "手机号码").setText("2380000000")
        clickText(screen, "发送验证码")
        assertEquals("手机号码输入有误", lastToast())

        field(screen, "手机号码").setText(mobile)
        field(screen, "验证码").setText(sendCode(screen, mobile))
        // Five characters is too short; six passes.
        submit(screen, "abc12", "abc12")
        assertEquals("密码输入错误", lastToast())
        submit(screen, "abc123", "abc124")
        assertEquals("密码输入不一致", lastToast())
        submit(screen, "abc123", "abc123")
        idleUntil { screen.isFinishing }
        assertEquals("密码设置成功", lastToast())

        val login = launch(LoginActivity::class.java)
        login._ui.mobileView.setText(mobile)
        login._ui.passwordView.setText("abc123")
        clickText(login, "登录")
        assertEquals(MainActivity::class.java.name, nextStarted(login).component?.className)
    }

    @Test
    fun loggedInUserSetsPasswordWithCodeToOwnMobile() {
        val mobile = randomMobile()
        freshAccount(Gender.Male, mobile)
        val screen = open("reset")
        // Reset mode shows no mobile field.
        assertTrue(screen._ui.editMap["手机号码"] == null)
        // A code that was never sent is refused.
        field(screen, "验证码").setText("000000")
        submit(screen, "secret9", "secret9")
        idleUntil { lastToast() == "密码设置失败" }

        field(screen, "验证码").setText(sendCode(screen, mobile))
        submit(screen, "secret9", "secret9")
        idleUntil { screen.isFinishing }
        assertEquals("密码设置成功", lastToast())
        // Logs in directly over HTTP with the new password and checks that the account behind the
        // token has this mobile.
        assertEquals(mobile, Http.service.me(Http.service.login(mobile, "secret9").blockingGet().authorization, "").blockingGet().mobile)
    }
}
