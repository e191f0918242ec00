/*
 * Hosts a chat screen: it reads the conversation type and target id from the launching intent's
 * URI, fills the header from cached user info, and embeds a conversation fragment for that target.
 * Fields written in onCreate are read later by the payment and binding requests, which the dialog
 * builders call back into through prePay and setChatTarget. A global IM lock callback is installed
 * in onCreate and cleared in onDestroy, together with the pending title coroutine and the UI.
 */
package com.pa.pianai.app.activity

import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle

import com.pa.pianai.R
import com.pa.pianai.http.Http
import com.pa.pianai.im.ConversationFragment
import com.pa.pianai.im.IM
import com.pa.pianai.model.enum_.Gender
import com.pa.pianai.ui.ConversationActivityUI
import com.pa.pianai.utils.AppUtils
import com.pa.pianai.utils.Constants

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.rong.imlib.model.Conversation

import java.lang.ref.WeakReference
import java.util.Locale

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.experimental.Deferred
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.android.UI

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.alert
import org.jetbrains.anko.error
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.setContentView
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

class ConversationActivity : BaseActivity(), AnkoLogger {

    /**
     * Created on first use, which is the setContentView call at the start of onCreate.
     */
    internal val _ui by lazy { ConversationActivityUI() }
    /**
     * Held so onDestroy can cancel the title-typing coroutine if it is still running.
     */
    private var _titleAsync: Deferred<Unit>? = null
    /**
     * Stays empty until onCreate copies the intent's target; setChatTarget checks for this empty
     * value, and prePay passes it on as pay_for_id.
     */
    internal var _targetId = ""
    internal var _chargeIndex = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        _ui.setContentView(this@ConversationActivity)

        // Both lookups throw if the intent carries no URI or no targetId. For example, a URI
        // ending in "/private?targetId=42" yields target "42" and type PRIVATE, because the last
        // path segment is upper-cased to match the enum constant's name. With Locale.US, the
        // result does not change with the device locale. An unknown segment makes valueOf throw.
        val targetId = intent.data!!.getQueryParameter("targetId")!!
        val conversationType = Conversation.ConversationType.valueOf(
                intent.data!!.lastPathSegment!!.toUpperCase(Locale.US))
        _targetId = targetId

        // Init avatar / title
        val userInfo = IM.getUserInfo(targetId)
        // With no cached user info, the header keeps its defaults and no title coroutine starts.
        if (userInfo != null) {

            _ui.avatarUri = userInfo.portraitUri ?: Uri.EMPTY
            _ui.onAvatarClicked = OpenPersonalAction(userInfo, this, conversationType)
            _ui.title = userInfo.name

            // The let yields null when no user is signed in, and the comparison with true turns
            // that into false. The coroutine therefore starts only for a signed-in user whose
            // vipState is 0, and only in a private chat.
            if (AppUtils.me?.let { it.vipState == 0 && conversationType == Conversation.ConversationType.PRIVATE } == true) {
                _titleAsync = async(UI) { this@ConversationActivity.showTitleTyping(userInfo, conversationType) }
            }
        }


        // Init conversation fragment
        supportFragmentManager.beginTransaction()
                .add(R.id.conversation, ConversationFragment().apply {
                    // Rebuilds a URI of the same form as the incoming one for the fragment: the
                    // type name in lower case as the path, and the same targetId query parameter.
                    uri = Uri.parse("rong://com.momyuan.meyai").buildUpon()
                            .appendPath("conversation")
                            .appendPath(conversationType.getName().toLowerCase())
                            .appendQueryParameter("targetId", targetId).build()
                    // The input box is hidden only for a system conversation whose cached name
                    // equals this literal.
                    if (conversationType == Conversation.ConversationType.SYSTEM && userInfo?.name == "系统消息")
                        hideInput = true
                }).commit()

        if (conversationType == Conversation.ConversationType.SYSTEM)
            this._ui.hideAvatar()

        // Each lock state from 0 to 3 opens its own dialog. Any other value, or a missing
        // signed-in user, does nothing. State 0 shows the bind dialog instead of the lollipop
        // dialog when the user is female and has no mobile number.
        IM.onMessageLocked = { state ->
            AppUtils.me?.let { me ->
                when (state) {

                    0 -> {
                        if (me.gender == Gender.Female && me.mobile.isNullOrEmpty()) {
                            alertBindDialog("参与手机绑定认证通过后,获取棒棒糖,就可与男神免费畅聊!")
                        } else {
                            alertChargeLollipopDialog()
                        }
                    }

                    1 -> {
                        alertChargeVipDialog()
                    }

                    2 -> {
                        alertChatToDialog()
                    }

                    3 -> {
                        alertAuthDialog()
                    }

                }
            }
        }
    }

    /**
     * The IM callbacks are global, and the lock lambda captures this activity, so both are cleared
     * before the activity goes away.
     */
    override fun onDestroy() {
        IM.onLockSendMessage = null
        IM.onMessageLocked = null
        _titleAsync?.run { cancel() }
        _ui.dispose()
        super.onDestroy()
    }

    /**
     * Alert charge dialog.
     */
    private fun alertChargeDialog(content: String) {
        val dialog = Ref.ObjectRef<DialogInterface?>()
        // The builder reads the ref only on a tap, so it is null until `show()` returns and then
        // holds the shown dialog, letting the body dismiss its own dialog.
        dialog.element = alert(AlertChargeDialogBuilder(this@ConversationActivity, content, dialog)).show()
    }

    /**
     * Uses the same self-dismissing reference pattern as alertChargeDialog; the same holds for the
     * dialog helpers below.
     */
    private fun alertBindDialog(content: String) {
        val dialog = Ref.ObjectRef<DialogInterface?>()
        dialog.element = alert(AlertBindDialogBuilder(this@ConversationActivity, content, dialog)).show()
    }

    // 提醒棒棒糖不足弹窗
    private fun alertChargeLollipopDialog() {
        val dialog = Ref.ObjectRef<DialogInterface?>()
        dialog.element = alert(LollipopChargeDialogBuilder(this@ConversationActivity, dialog)).show()
    }

    // 提醒成为VIP弹窗
    private fun alertChargeVipDialog() {
        val dialog = Ref.ObjectRef<DialogInterface?>()
        dialog.element = alert(ChargeVipAlertBuilder(this@ConversationActivity, dialog)).show()
    }

    // 提醒绑定聊天对象弹窗
    private fun alertChatToDialog() {
        val dialog = Ref.ObjectRef<DialogInterface?>()
        dialog.element = alert(ChatToAlertBuilder(this@ConversationActivity, dialog)).show()
    }

    // 提醒认证弹窗
    private fun alertAuthDialog() {
        val dialog = Ref.ObjectRef<DialogInterface?>()
        dialog.element = alert(AlertAuthDialogBuilder(this@ConversationActivity, dialog)).show()
    }

    /**
     * The progress dialog is reached only through a weak reference, so the pending request does
     * not keep it alive. Exactly one of resp and e is set. A response with payEnabled false counts
     * as a failure, and only an enabled response opens PayActivity with the given index. The token
     * is force-unwrapped, so calling this while signed out throws.
     */
    internal fun prePay(index: Int) {
        val progressRef = indeterminateProgressDialog("获取支付信息..", init = PrePayProgressConfig).run {
            WeakReference(this)
        }
        Http.service.prePay(AppUtils.token!!.authorization, Constants.CHANNEL)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { resp, e ->
                    progressRef.get()?.cancel()
                    if (e != null) {
                        error("支付失败: $e")
                        toast("支付失败")
                    } else if (!resp.payEnabled) {
                        toast("服务器异常,暂时无法进行支付")
                        error("无法支付, $resp")
                    } else
                        startActivity<PayActivity>(
                                "pay_index" to index,
                                "charged_list" to resp.chargedList,
                                "pay_info_list" to resp.payInfo,
                                "pay_channel_list" to resp.payChannels,
                                "pay_for_id" to _targetId
                        )
                }
    }

    /**
     * An empty target means onCreate has not set it, so no request is sent. Otherwise the result
     * is handled by ChatTargetBindCallback, which also receives the weak progress reference.
     */
    internal fun setChatTarget() {
        if (_targetId.isEmpty()) {
            toast("绑定目标不存在")
        } else {
            val progressRef = indeterminateProgressDialog("绑定无限制聊天对象..", init = SetChatTargetProgressConfig).run {
                WeakReference(this)
            }
            Http.service.chatTo(AppUtils.token!!.authorization, Constants.CHANNEL, _targetId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(ChatTargetBindCallback(this, progressRef))
        }
    }
}
