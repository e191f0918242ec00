/*
 * Decides for each outgoing message whether the current user may send it, based on gender and VIP
 * or authentication state, and records what was sent. onSend runs first. Returning null cancels
 * the send and passes a code to IM.onMessageLocked, while system conversations always pass. onSent
 * runs afterwards and sets the shared AppUtils.isLocked flag. So an unauthenticated female sends
 * once, is locked, and her next onSend is cancelled with code 3.
 */
package com.pa.pianai.im

import com.pa.pianai.http.Http
import com.pa.pianai.model.enum_.Gender
import com.pa.pianai.utils.AppUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.rong.imkit.RongIM
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message
import io.rong.message.TextMessage

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error

class SendMessageListener : RongIM.OnSendMessageListener, AnkoLogger {
    /**
     * Returning the message sends it, with any edits made here, and returning null cancels it.
     * With no current user or an unmatched gender, the message is sent.
     */
    override fun onSend(message: Message): Message? {
        when (message.conversationType) {
            Conversation.ConversationType.SYSTEM -> return message
        }
        when (AppUtils.me?.gender) {
            Gender.Male -> {
                AppUtils.me?.apply {
                    if (vipState > 1) { // 高级vip可以无限发送
                        return message
                    }
                    if (vipState > 0) { // 普通vip棒棒糖为0且已锁定则不可发送，否则可发送
                        // Lollipops only matter once the user is locked: a vipState 1 user with 0
                        // lollipops still sends until onSent sets isLocked.
                        if (lollipop < 1 && AppUtils.isLocked) {
                            IM.onMessageLocked?.invoke(0)
                            return null
                        }
                        return message
                    }
                    // A non-VIP with no lollipops who is not yet locked falls through and sends,
                    // with the masking below applied.
                    if (lollipop < 1) { // 非vip用户棒棒糖为0
                        if (AppUtils.isLocked) {
                            IM.onMessageLocked?.invoke(0)
                            return null
                        }
                    } else { // 非vip用户棒棒糖大于0，但是当前聊天用户未在聊天列表中，那么不可发送，弹窗提醒
                        if (!chatTargets.contains(message.targetId)) {
                            // Code 1 when chatTargets already holds chatCount or more entries,
                            // code 2 otherwise; both cancel the send.
                            if (chatTargets.size >= chatCount) {
                                IM.onMessageLocked?.invoke(1)
                            } else {
                                IM.onMessageLocked?.invoke(2)
                            }
                            return null
                        }
                    }
                    when (message.content) {
                        is TextMessage -> {
                            (message.content as TextMessage).apply {
                                // Only non-VIP male text gets here. Each ASCII letter or digit and
                                // each listed numeral character becomes one *, so "wx 123" is sent
                                // as "** ***".
                                if ("[0-9a-zA-Z一二三四五六七八九零壹贰叁肆伍陆柒捌玖①②③④⑤⑥⑦⑧⑨⑩⊙]".toRegex().containsMatchIn(content)) {
                                    // 过滤联系方式
                                    content = content.replace("[0-9a-zA-Z一二三四五六七八九零壹贰叁肆伍陆柒捌玖①②③④⑤⑥⑦⑧⑨⑩⊙]".toRegex(), "*")
                                }
                            }
                        }
                    }

                    return message
                }
            }
            Gender.Female -> {
                AppUtils.me?.apply {
                    if (authState > 1) { // 已认证用户可以无限发送
                        return message
                    }
                    if (AppUtils.isLocked) { // 未认证用户如果已锁定则不可发送
                        IM.onMessageLocked?.invoke(3)
                        return null
                    }
                    return message
                }
            }
        }
        return message
    }

    override fun onSent(
            message: Message, errorCode: RongIM.SentMessageErrorCode?
    ): Boolean {
        // Returns false on every path. A failed send is only logged, and system conversations are
        // skipped.
        if (message.sentStatus == Message.SentStatus.FAILED) {
            error { "消息发送失败: $errorCode" }
            return false
        } else {
            when (message.conversationType) {
                Conversation.ConversationType.SYSTEM -> return false
            }
            when (AppUtils.me?.gender) {
                Gender.Male -> { // 男性
                    AppUtils.me?.apply {
                        // 高级vip不进行统计；棒棒糖为0时锁定并提醒，否则消耗一个棒棒糖并上报
                        if (vipState > 1) return false
                        // A male user below vipState 2 with no lollipops is locked here, and
                        // IM.onLockSendMessage fires only when the flag changes from unlocked to
                        // locked.
                        if (lollipop < 1) {
                            if (!AppUtils.isLocked) {
                                AppUtils.isLocked = true
                                IM.onLockSendMessage?.invoke()
                            }
                            return false
                        }
                        // The local count drops at once so the next onSend sees it. When the
                        // server replies, AppUtils.me is replaced by a copy holding the server's
                        // lollipop count, and a failed report is only logged.
                        lollipop--
                        Http.service.message(
                                AppUtils.token!!.authorization,
                                message.targetId
                        ).subscribeOn(Schedulers.io()).observeOn(
                                AndroidSchedulers.mainThread()
                        ).subscribe { user, t ->
                            if (t != null) {
                                error { "消息发送统计异常: $t" }
                            } else {
                                AppUtils.me = AppUtils.me?.copy(
                                        lollipop = user.lollipop
                                )
                            }
                        }
                        return false
                    }
                }
                Gender.Female -> {
                    AppUtils.me?.apply {
                        if (authState > 1 || AppUtils.isLocked) return false // 已认证用户或者已锁定用户发送信息不进行任何统计
                        AppUtils.isLocked = true // 锁定用户并提醒
                        IM.onLockSendMessage?.invoke()
                        return false
                    }
                }
            }
            return false
        }
    }
}
