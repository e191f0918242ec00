/*
 * Covers the account-security screen: binding a WeChat id through a dialog, the visibility choice
 * that is sent when the screen is destroyed, and binding a mobile with an SMS code, which a
 * password requires. Each test signs in a fresh account, and the results are checked on the
 * server's user record and on AppUtils.me.
 */
package com.pa.pianai.mine

import android.widget.EditText
import com.pa.pianai.app.activity.AccountActivity
import com.pa.pianai.app.activity.BindingMobileActivity
import com.pa.pianai.app.activity.ResetPasswordActivity
import com.pa.pianai.clickText
import com.pa.pianai.idleUntil
import com.pa.pianai.lastToast
import com.pa.pianai.launch
import com.pa.pianai.nextStarted
import com.pa.pianai.startServer
import com.pa.pianai.utils.AppUtils
import com.pa.pianai.viewsWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stub.server.StubServer
import java.util.Random

@RunWith(RobolectricTestRunner::class)
class AccountActivityTest {
    @Before
    fun setUp() = startServer()

    @Test
    fun wechatIdSavedAndVisibilitySavedOnLeaving() {
        val me = registerFresh()
        // The activity is built with a controller so the test can drive pause, stop, restart and
        // destroy itself.
        val controller = Robolectric.buildActivity(AccountActivity::class.java).setup()
        val root = controller.get().window.decorView
        // Two rows start as 绑定; after the WeChat binding, one of them reads 已绑定.
        assertEquals(2, viewsWithText(root, "绑定").size)

        clickText(root, "微信")
        val dialog = latestDialogView()
        firstOf(dialog, EditText::class.java).setText("wx_job11")
        clickText(dialog, "确定")
        idleUntil { lastToast() == "绑定成功" }
        // The new id reaches both the server record and the cached profile.
        assertEquals("wx_job11", StubServer.users[me.id!!]!!.wx)
        assertEquals("wx_job11", AppUtils.me!!.wx)
        assertEquals(1, viewsWithText(root, "已绑定").size)

        viewsWithText(root, " VIP用户可见")[0].performClick()
        // A round trip through stop and restart must keep the option checked.
        controller.pause().stop().restart().resume()         // back from another app: the choice stays
        assertTrue((viewsWithText(root, " VIP用户可见")[0] as android.widget.RadioButton).isChecked)
        // Only after destroy does the server's mobileState become 1 while wxState stays 0, so the
        // option clicked belongs to the mobile row.
        controller.pause().stop().destroy()
        idleUntil { StubServer.users[me.id!!]!!.mobileState == 1 }
        assertEquals(0, StubServer.users[me.id!!]!!.wxState)
    }

    @Test
    fun bindMobileWithTheSmsCodeThenSetPassword() {
        registerFresh()
        val account = launch(AccountActivity::class.java)
        // With no mobile bound, setting a password is refused with a toast.
        clickText(account, "设置登录密码")
        assertEquals("请先绑定手机", lastToast())
        clickText(account, "手机号")
        // The started intent is launched as a real BindingMobileActivity so the test can type into
        // its views.
        val bind = launch(BindingMobileActivity::class.java, nextStarted(account))

        // A seven-digit number is rejected at once with 手机号码输入有误.
        bind._ui.mobileView.setText("1380000")
        bind._ui.sendVCodeBtn.performClick()
        assertEquals("手机号码输入有误", lastToast())
        // 13800000002 is answered with 手机号已被使用, so this number counts as taken.
        bind._ui.mobileView.setText("13800000002")
        bind._ui.sendVCodeBtn.performClick()
        idleUntil { lastToast() == "手机号已被使用" }

        // A random 11-digit number starting with 139: 10000000 plus a value in [0, 89999999)
        // always gives eight more digits.
        val mobile = "139" + (10000000 + Random().nextInt(89999999))
        bind._ui.mobileView.setText(mobile)
        bind._ui.sendVCodeBtn.performClick()
        // The server logs each sent code as a pair of mobile and code, and the right code is read
        // from there.
        idleUntil { StubServer.smsLog.any { it.first == mobile } }
        bind._ui.vcodeView.setText("12345")
        clickText(bind, "点击绑定")
        // A wrong code is caught with 验证码输入有误.
        assertEquals("验证码输入有误", lastToast())
        afterThrottle()
        bind._ui.vcodeView.setText(StubServer.smsLog.last { it.first == mobile }.second)
        clickText(bind, "点击绑定")
        idleUntil { lastToast() == "绑定成功" }
        assertEquals(mobile, AppUtils.me!!.mobile)
        // A successful bind updates AppUtils.me.mobile and finishes the binding screen.
        assertTrue(bind.isFinishing)

        afterThrottle()
        clickText(account, "设置登录密码")
        val reset = nextStarted(account)
        assertEquals(ResetPasswordActivity::class.java.name, reset.component?.className)
        // Now the password row opens ResetPasswordActivity with type "reset".
        assertEquals("reset", reset.getStringExtra("type"))
    }
}
