/*
 * Handles RongIM conversation gestures. Only a long-press on a message is taken over, and it
 * offers a single delete action. Every other callback returns false, which leaves the event to the
 * library.
 */
package com.pa.pianai.im

import android.content.Context
import android.view.View
import android.widget.Toast
import io.rong.imkit.RongIM
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message
import io.rong.imlib.model.UserInfo
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error
import org.jetbrains.anko.selector

class ConversationBehaviorListenter : RongIM.ConversationBehaviorListener {
    override fun onMessageLinkClick(context: Context?, link: String?): Boolean {
        return false
    }

    override fun onMessageLongClick(context: Context, view: View?, msg: Message?): Boolean {
        // Without a message there is nothing to delete, so the event is handed back to the
        // library.
        if (msg == null) {
            return false
        }
        // The selector dialog is asynchronous. The method returns true right away, before the user
        // picks, which marks the long-press as handled.
        context.selector(title = null, items = listOf("删除")) { _, i ->
            when (i) {
                0 -> {
                    // Deletes the message by its local messageId. The result arrives later in this
                    // callback, which shows a toast using the context captured from the
                    // long-press.
                    RongIM.getInstance().deleteMessages(intArrayOf(msg.messageId), object: RongIMClient.ResultCallback<Boolean>() {
                        override fun onSuccess(success: Boolean?) {
                            // The !! throws if the library reports a null result.
                            if (success!!) {
                                Toast.makeText(context, "已删除", Toast.LENGTH_SHORT).show()
                            } else {
                                Toast.makeText(context, "删除消息失败", Toast.LENGTH_SHORT).show()
                            }
                        }

                        override fun onError(errorCode: RongIMClient.ErrorCode?) {
                            Toast.makeText(context, "删除消息失败", Toast.LENGTH_SHORT).show()
                            // A logger is built inline because this class does not implement
                            // AnkoLogger itself.
                            AnkoLogger(ConversationBehaviorListenter::class.java).error { "删除消息异常: $errorCode" }
                        }
                    })
                }
            }
        }
        return true
    }

    override fun onMessageClick(context: Context?, view: View?, message: Message?): Boolean {
        return false
    }

    override fun onUserPortraitClick(context: Context?, type: Conversation.ConversationType?, userInfo: UserInfo?): Boolean {
        return false
    }

    override fun onUserPortraitLongClick(context: Context?, type: Conversation.ConversationType?, userInfo: UserInfo?): Boolean {
        return false
    }
}
