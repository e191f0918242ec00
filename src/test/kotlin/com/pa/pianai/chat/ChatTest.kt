/*
 * Robolectric tests that drive the chat screens end to end against the stub server and the stub IM
 * cloud. Each test signs in a fresh account with signIn, which also connects IM. Incoming messages
 * are injected with ImCloud.deliver, activities are started with launch, and the tests then
 * inspect rows, dialogs, toasts and started intents. setUp starts the server before every test,
 * and signIn and deliver depend on it. Waits are idleUntil polls rather than fixed sleeps, except
 * where message order by timestamp needs the real clock to move.
 */
package com.pa.pianai.chat

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.support.v4.app.FragmentTabHost
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import com.pa.pianai.R
import com.pa.pianai.app.activity.CallActivity
import com.pa.pianai.app.activity.ConversationActivity
import com.pa.pianai.app.activity.MainActivity
import com.pa.pianai.app.activity.PayActivity
import com.pa.pianai.app.activity.PersonalActivity
import com.pa.pianai.app.fragment.MessageFragment
import com.pa.pianai.clickText
import com.pa.pianai.idleUntil
import com.pa.pianai.lastToast
import com.pa.pianai.launch
import com.pa.pianai.model.enum_.Gender
import com.pa.pianai.nextStarted
import com.pa.pianai.startServer
import com.pa.pianai.viewsOf
import com.pa.pianai.viewsWithText
import com.pa.pianai.utils.AppUtils
import io.rong.imkit.RongIM
import io.rong.push.notification.PushMessageReceiver
import io.rong.push.notification.PushNotificationMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stub.im.ImCloud
import stub.server.StubServer

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    /**
     * A getter, not a stored value, so every access reads the application Robolectric made for the
     * current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Runs before each test. Every helper that talks to the server or IM relies on the server
     * being up.
     */
    @Before
    fun setUp() = startServer()

    @Test
    fun pushTapOpensTheMessagesTabWithTheSystemConversationPinnedFirst() {
        val me = signIn(Gender.Male)
        Thread.sleep(5)  // the private chat is newer than the welcome message
        // Puts a text from 10002 into my private conversation before the push tap. The list then
        // holds this chat as well as the system one.
        ImCloud.deliver("10002", me.id.toString(), "PRIVATE", "RC:TxtMsg", """{"content":"你好"}""")
        // Mimics tapping a push notification. The broadcast is limited to this app's package, and
        // the app answers by starting an activity, which is picked up below.
        app.sendBroadcast(Intent(PushMessageReceiver.ACTION_CLICKED).setPackage(app.packageName).putExtra(
                PushMessageReceiver.EXTRA_MESSAGE, PushNotificationMessage("private", "10002", "10002", "RC:TxtMsg", "你好")))
        var tap: Intent? = null
        // The start happens asynchronously, so this polls Robolectric's queue of started
        // activities. nextStartedActivity removes what it returns, which is why the result is kept
        // in tap.
        idleUntil { tap = shadowOf(app).nextStartedActivity; tap != null }
        // Launching MainActivity with only that intent checks that the intent alone selects the
        // messages tab.
        val main = launch(MainActivity::class.java, tap!!)
        val tabHost = main.findViewById<FragmentTabHost>(android.R.id.tabhost)!!
        assertTrue(main.supportFragmentManager.findFragmentByTag(tabHost.currentTabTag) is MessageFragment)
        // Two rows are expected: the system conversation holding the welcome message and the
        // private chat from 10002.
        idleUntil { main.findViewById<ListView>(io.rong.imkit.R.id.rc_list)?.adapter?.count == 2 }
        // The system row must reach index 0 even though the private chat is newer, which is how
        // pinning is checked.
        idleUntil { texts(rows(main.window.decorView).first()).contains("欢迎加入") }

        // Rows are drawn again from the adapter after both waits, so the positions reflect the
        // settled order.
        val rows = rows(main.window.decorView)
        assertTrue(texts(rows[1]).contains("你好"))
        // single fails on zero or on several matches, so each text must pick out exactly one row.
        val system = rows.single { texts(it).contains("欢迎加入") }
        val private = rows.single { texts(it).contains("你好") }
        // The pinned row is grey and the ordinary row white, and both backgrounds must be
        // ColorDrawables or the cast throws.
        assertEquals(0xFFF2F2F6.toInt(), (system.background as ColorDrawable).color)
        assertEquals(0xFFFFFFFF.toInt(), (private.background as ColorDrawable).color)

        val list = main.findViewById<ListView>(io.rong.imkit.R.id.rc_list)!!
        // The tap must open target 10001, and the package manager must resolve the started intent
        // to ConversationActivity.
        list.performItemClick(system, rows.indexOf(system), 0)
        val next = nextStarted(main)
        assertEquals("10001", next.data!!.getQueryParameter("targetId"))
        assertEquals(ConversationActivity::class.java.name, app.packageManager.resolveActivity(next, 0)!!.activityInfo.name)
    }

    @Test
    fun sendMessageOnAProfileOpensTheChat() {
        signIn(Gender.Male)
        // Opens the profile of user 10002. The chat title asserted below comes from this user's
        // data on the stub server.
        val personal = launch(PersonalActivity::class.java, Intent(app, PersonalActivity::class.java).putExtra("id", 10002))
        // The send icon is found by its drawable resource, and its parent is clicked because that
        // parent container is the clickable view. last takes the final match if several images use
        // the icon.
        val button = viewsOf(personal.window.decorView, ImageView::class.java)
                .last { it.drawable != null && shadowOf(it.drawable).createdFromResId == R.mipmap.ic_send_msg }.parent as View
        // The button only shows once the profile has loaded, so the click waits for that.
        idleUntil { button.isShown }
        button.performClick()

        val next = nextStarted(personal)
        // Only the part before the query string is compared. The query is not pinned down here.
        assertEquals("rong://com.momyuan.meyai/conversation/private", next.data.toString().substringBefore("?"))
        assertEquals(ConversationActivity::class.java.name, app.packageManager.resolveActivity(next, 0)!!.activityInfo.name)
        AppUtils.conversionTips = null
        // setClass turns the implicit conversation intent into an explicit one, the same way
        // chatIntent does.
        val chat = launch(ConversationActivity::class.java, next.setClass(app, ConversationActivity::class.java))
        assertEquals("小雨", chat._ui.title)
        assertTrue(chat.findViewById<View>(io.rong.imkit.R.id.rc_edit_text)!!.isShown)
    }

    @Test
    fun maleNonVipWithLollipopsSendsMaskedTextAndPaysOneLollipop() {
        // Starts with 5 lollipops and 10002 already in chatTargets. The lambda runs on the
        // server's copy under StubServer.lock before the app reads the user.
        val me = signIn(Gender.Male) { lollipop = 5; chatTargets.add("10002") }
        val chat = launch(ConversationActivity::class.java, chatIntent("10002"))
        // For 加我wx123, the 5 characters after 加我 are expected to become 5 asterisks.
        sendText(chat, "加我wx123")

        // Row texts are joined by |, and substringAfter drops everything up to the first one,
        // leaving the message body.
        assertEquals("加我*****", texts(rows(chat.window.decorView).single()).substringAfter("|"))
        // One message costs one lollipop, so 5 becomes 4. The server and the app's cached user are
        // awaited separately because they update at different times.
        idleUntil { StubServer.users[me.id]!!.lollipop == 4 }
        idleUntil { AppUtils.me!!.lollipop == 4 }
    }

    @Test
    fun maleNonVipWithoutLollipopsIsLockedAfterOneMessage() {
        // Unlike the test above, no lollipops or chat targets are set up for this account.
        signIn(Gender.Male)
        val chat = launch(ConversationActivity::class.java, chatIntent("10003"))
        assertEquals(View.GONE, chat.findViewById<View>(io.rong.imkit.R.id.rc_plugin_toggle)!!.visibility)
        // Two sends. Only the first may become a row, and the second must raise the
        // insufficient-balance dialog.
        sendText(chat, "你好")
        sendText(chat, "在吗")

        assertEquals(1, rows(chat.window.decorView).size)
        assertTrue(latestDialogText().contains("聊天需消耗棒棒糖,余额不足,请充值!"))
        // Confirming the dialog must start PayActivity with pay_index 2012 and the chat target as
        // pay_for_id.
        clickText(ShadowAlertDialog.getLatestDialog().window!!.decorView, "确定")
        val pay = nextStarted(chat)
        assertEquals(PayActivity::class.java.name, pay.component!!.className)
        assertEquals(2012, pay.getIntExtra("pay_index", 0))
        assertEquals("10003", pay.getStringExtra("pay_for_id"))
    }

    @Test
    fun lockCodesOpenTheChatToVipAndAuthDialogs() {
        // Five lollipops but no chat targets, so the first message to 10004 asks whether to pick
        // this user for unlimited chat.
        val me = signIn(Gender.Male) { lollipop = 5 }
        val chat = launch(ConversationActivity::class.java, chatIntent("10004"))
        sendText(chat, "你好")
        assertTrue(latestDialogText().contains("是否指定该用户为您的无限制畅聊对象"))
        // Accepting must add 10004 to the cached user's chatTargets and mark its conversation
        // isTop in the local IM store.
        clickText(ShadowAlertDialog.getLatestDialog().window!!.decorView, "开始畅聊")
        idleUntil { lastToast() == "设置成功" }
        assertEquals(listOf("10004"), AppUtils.me!!.chatTargets)
        assertTrue(io.rong.imlib.ImStore.conversations().single { it.targetId == "10004" }.isTop)

        // With 10004 already chosen, a message to a different user gets the VIP prompt instead.
        val other = launch(ConversationActivity::class.java, chatIntent("10005"))
        sendText(other, "你好")
        assertTrue(latestDialogText().contains("开通VIP可解除聊天限制"))

        // Switching the cached user to female and setting isLocked makes the same send raise the
        // authentication dialog. Neither blocked send adds a row.
        AppUtils.me = me.copy(gender = Gender.Female)
        AppUtils.isLocked = true
        sendText(other, "你好")
        assertTrue(latestDialogText().contains("您尚未完成认证任务"))
        assertEquals(0, rows(other.window.decorView).size)
    }

    @Test
    fun receivedTextIsMaskedForANonVipViewer() {
        val me = signIn(Gender.Male)
        // Delivered before the chat opens, so the activity must show it from what IM already
        // holds.
        ImCloud.deliver("10005", me.id.toString(), "PRIVATE", "RC:TxtMsg", """{"content":"我的微信abc123"}""")
        val chat = launch(ConversationActivity::class.java, chatIntent("10005"))
        // Received text is masked too: the 6 characters after 微信 become 6 asterisks, followed by a
        // notice after a newline.
        assertTrue(texts(rows(chat.window.decorView).single()).contains("我的微信******\n(非VIP会员,系统屏蔽)"))
    }

    @Test
    fun receivedPublicServiceMessageWithNoCachedServiceInfoIsListed() {
        val me = signIn(Gender.Male)
        // A public-service message opened with type public_service. It must be listed even though
        // no service info has been cached for 10008.
        ImCloud.deliver("10008", me.id.toString(), "PUBLIC_SERVICE", "RC:TxtMsg", """{"content":"公告"}""")
        val chat = launch(ConversationActivity::class.java, chatIntent("10008", "public_service"))
        assertTrue(texts(rows(chat.window.decorView).single()).contains("公告"))
    }

    @Test
    fun longPressDeletesAMessage() {
        val me = signIn(Gender.Male)
        ImCloud.deliver("10006", me.id.toString(), "PRIVATE", "RC:TxtMsg", """{"content":"早上好"}""")
        val chat = launch(ConversationActivity::class.java, chatIntent("10006"))
        // The long press goes to the first child of the row's rc_content container, not to the row
        // itself.
        rows(chat.window.decorView).single().findViewById<android.view.ViewGroup>(io.rong.imkit.R.id.rc_content)!!
                .getChildAt(0).performLongClick()
        // Picks the first item of the menu dialog that the long press opened. The toast marks
        // completion before the row count is checked.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        idleUntil { lastToast() == "已删除" }
        assertEquals(0, rows(chat.window.decorView).size)
    }

    @Test
    fun incomingVideoCallOpensCallActivityForANonVip() {
        val me = signIn(Gender.Male)
        // MainActivity has to be running so that the incoming call has an activity to start
        // CallActivity from. nextStarted reads what main started.
        val main = launch(MainActivity::class.java)
        // A custom app:VideoCall message sent to a non-VIP account, which is the case this test
        // covers.
        ImCloud.deliver("10007", me.id.toString(), "PRIVATE", "app:VideoCall", """{"url":"http://127.0.0.1:18080/files/v.mp4"}""")
        val next = nextStarted(main)
        assertEquals(CallActivity::class.java.name, next.component!!.className)
        assertEquals("10007", next.getStringExtra("id"))
        val call = launch(CallActivity::class.java, next)
        assertEquals(1, viewsWithText(call.window.decorView, "邀请您视频聊天").size)
    }

    @Test
    fun tappingAPushNotificationOpensMainActivityOnTab1() {
        val me = signIn(Gender.Male)
        // With IM disconnected, the next delivered message is expected to appear as a system
        // notification.
        RongIM.getInstance().disconnect()
        ImCloud.deliver("10002", me.id.toString(), "PRIVATE", "RC:TxtMsg", """{"content":"在吗"}""")
        val manager = shadowOf(app.getSystemService(android.app.NotificationManager::class.java))
        idleUntil { manager.allNotifications.isNotEmpty() }
        // Sending the notification's PendingIntent stands in for a tap. The resulting start is
        // polled for, as in the first test.
        manager.allNotifications.single().contentIntent.send()
        var next: Intent? = null
        idleUntil { next = shadowOf(app).nextStartedActivity; next != null }

        val main = launch(MainActivity::class.java, next!!)
        // The intent from the notification must make tab index 1 the current tab.
        assertEquals(1, main.findViewById<android.support.v4.app.FragmentTabHost>(android.R.id.tabhost)!!.currentTab)
    }
}
