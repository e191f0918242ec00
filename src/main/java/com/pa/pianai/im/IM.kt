package com.pa.pianai.im

import android.content.Context
import io.rong.imkit.RongIM
import io.rong.imkit.userInfoCache.RongUserInfoManager
import io.rong.imlib.model.UserInfo

/** The app's IM set-up: message types, providers and listeners, and the chat-lock callbacks. */
object IM {
    /** Called with the lock code 0–3 when a message is held back; set by the open chat screen. */
    var onMessageLocked: ((Int) -> Unit)? = null
    var onLockSendMessage: (() -> Unit)? = null

    fun init(context: Context) {
        RongIM.init(context)
        RongIM.registerMessageType(CallMessage::class.java)
        RongIM.registerMessageType(SystemMessage::class.java)
        RongIM.registerMessageTemplate(CallMessageProvider())
        RongIM.registerMessageTemplate(ImageMessageProvider())
        RongIM.registerMessageTemplate(TextMessageProvider())
        RongIM.registerMessageTemplate(SystemMessageProvider())
        RongIM.getInstance().registerConversationTemplate(PrivateConversationProvider())
        RongIM.getInstance().registerConversationTemplate(SystemConversationProvider())
        RongIM.setUserInfoProvider(UserInfoProvider(), true)
        RongIM.setOnReceiveMessageListener(ReceiveMessageListener())
        RongIM.getInstance().setSendMessageListener(SendMessageListener())
        RongIM.setConversationBehaviorListener(ConversationBehaviorListenter())
        RongIM.setConnectionStatusListener(ConnectionStatusListener())
    }

    fun getUserInfo(targetId: String): UserInfo? = RongUserInfoManager.getInstance().getUserInfo(targetId)

    fun logout() {
        RongIM.getInstance().logout()
    }
}
