// Stand-in for the IM kit (RongCloud-style IMKit 2.x API; not served by any registry): the kit facade.
// Static (companion) as in IMKit 2.x: init, connect, registerMessageType, registerMessageTemplate,
// setUserInfoProvider, setOnReceiveMessageListener, setConversationBehaviorListener, setConnectionStatusListener.
// On getInstance(): registerConversationTemplate, setSendMessageListener, sendMessage, startConversation,
// setConversationToTop, deleteMessages, refreshUserInfoCache, logout, disconnect. The work is in ImStore.
package io.rong.imkit

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import io.rong.imkit.model.ConversationProviderTag
import io.rong.imkit.model.ProviderTag
import io.rong.imkit.userInfoCache.RongUserInfoManager
import io.rong.imkit.widget.provider.IContainerItemProvider
import io.rong.imkit.widget.provider.ImageMessageItemProvider
import io.rong.imkit.widget.provider.PrivateConversationProvider
import io.rong.imkit.widget.provider.SystemConversationProvider
import io.rong.imkit.widget.provider.TextMessageItemProvider
import io.rong.imlib.IRongCallback
import io.rong.imlib.ImStore
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message
import io.rong.imlib.model.MessageContent
import io.rong.imlib.model.UserInfo

class RongIM private constructor() {

    interface UserInfoProvider {
        fun getUserInfo(userId: String?): UserInfo?
    }

    interface OnSendMessageListener {
        /** Returns the message to send (the same or another), or null to send nothing. */
        fun onSend(message: Message): Message?

        /** [errorCode] is null when the message was sent. */
        fun onSent(message: Message, errorCode: SentMessageErrorCode?): Boolean
    }

    /** Each returns true when it handled the event, so the kit does nothing more. */
    interface ConversationBehaviorListener {
        fun onUserPortraitClick(context: Context?, type: Conversation.ConversationType?, userInfo: UserInfo?): Boolean
        fun onUserPortraitLongClick(context: Context?, type: Conversation.ConversationType?, userInfo: UserInfo?): Boolean
        fun onMessageClick(context: Context?, view: View?, message: Message?): Boolean
        fun onMessageLinkClick(context: Context?, link: String?): Boolean
        fun onMessageLongClick(context: Context, view: View?, message: Message?): Boolean
    }

    /**
     * Only UNKNOWN exists here, so onSent never learns why a send failed; RongIM's enum also has
     * codes for specific failures.
     */
    enum class SentMessageErrorCode { UNKNOWN }

    fun registerConversationTemplate(provider: IContainerItemProvider.ConversationProvider<*>) {
        val tag = provider.javaClass.getAnnotation(ConversationProviderTag::class.java)
                ?: throw IllegalArgumentException("${provider.javaClass} has no @ConversationProviderTag")
        conversationProviders[tag.conversationType] = provider
    }

    fun setSendMessageListener(listener: OnSendMessageListener?) {
        ImStore.sendListener = listener
    }

    /** Sends through the send listener; the message lands in the sender's and the target's stores. */
    fun sendMessage(message: Message, pushContent: String?, pushData: String?,
                    callback: IRongCallback.ISendMessageCallback?) {
        // pushContent and pushData are ignored here, while RongIM passes them on as the text and
        // payload of the push notification the target gets while offline.
        ImStore.send(message, callback)
    }

    /** Opens the conversation screen: ACTION_VIEW on rong://<app id>/conversation/<type>?targetId=&title=. */
    fun startConversation(context: Context, type: Conversation.ConversationType, targetId: String, title: String?) {
        // The authority is always APP_ID, whereas RongIM builds it from the given context's
        // package name.
        val uri = Uri.parse("rong://$APP_ID").buildUpon()
                .appendPath("conversation").appendPath(type.getName().toLowerCase())
                .appendQueryParameter("targetId", targetId)
                .appendQueryParameter("title", title ?: "")
                .build()
        val intent = Intent(Intent.ACTION_VIEW, uri).setPackage(context.packageName)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    fun setConversationToTop(type: Conversation.ConversationType, targetId: String, isTop: Boolean,
                             callback: RongIMClient.ResultCallback<Boolean>?) {
        ImStore.onMain {
            if (ImStore.setTop(type, targetId, isTop)) callback?.onSuccess(true)
            else callback?.onError(RongIMClient.ErrorCode.RC_NET_UNAVAILABLE)
        }
    }

    fun deleteMessages(messageIds: IntArray, callback: RongIMClient.ResultCallback<Boolean>?) {
        ImStore.onMain {
            if (ImStore.currentUserId == null) callback?.onError(RongIMClient.ErrorCode.RC_NET_UNAVAILABLE)
            else callback?.onSuccess(ImStore.deleteMessages(messageIds))
        }
    }

    fun refreshUserInfoCache(userInfo: UserInfo) {
        RongUserInfoManager.getInstance().setUserInfo(userInfo)
    }

    fun getCurrentUserId(): String? = ImStore.currentUserId

    /** Disconnects; the user keeps getting push notifications. */
    fun disconnect() = ImStore.disconnect(false)

    /** Disconnects and stops push notifications. */
    fun logout() = ImStore.disconnect(true)

    companion object {
        /** The app id used as the authority of conversation URIs. */
        const val APP_ID = "com.momyuan.meyai"

        private val instance = RongIM()
        private val messageProviders = LinkedHashMap<Class<*>, IContainerItemProvider.MessageProvider<*>>()
        private val conversationProviders = LinkedHashMap<String, IContainerItemProvider.ConversationProvider<*>>()

        var behaviorListener: ConversationBehaviorListener? = null
            private set

        init {
            registerMessageTemplate(TextMessageItemProvider())
            registerMessageTemplate(ImageMessageItemProvider())
            conversationProviders["private"] = PrivateConversationProvider()
            conversationProviders["system"] = SystemConversationProvider()
        }

        fun getInstance(): RongIM = instance

        fun init(context: Context) = RongIMClient.init(context)

        fun connect(token: String, callback: RongIMClient.ConnectCallback?): RongIMClient = RongIMClient.connect(token, callback)

        fun registerMessageType(type: Class<out MessageContent>) = RongIMClient.registerMessageType(type)

        fun registerMessageTemplate(provider: IContainerItemProvider.MessageProvider<*>) {
            val tag = providerTagOf(provider)
                    ?: throw IllegalArgumentException("${provider.javaClass} has no @ProviderTag")
            messageProviders[tag.messageContent.java] = provider
        }

        fun setUserInfoProvider(provider: UserInfoProvider?, isCacheUserInfo: Boolean) =
                RongUserInfoManager.getInstance().setProvider(provider, isCacheUserInfo)

        fun setOnReceiveMessageListener(listener: RongIMClient.OnReceiveMessageListener?) =
                RongIMClient.setOnReceiveMessageListener(listener)

        fun setConversationBehaviorListener(listener: ConversationBehaviorListener?) {
            behaviorListener = listener
        }

        fun setConnectionStatusListener(listener: RongIMClient.ConnectionStatusListener?) =
                RongIMClient.setConnectionStatusListener(listener)

        fun providerTagOf(provider: Any): ProviderTag? {
            var c: Class<*>? = provider.javaClass
            while (c != null) {
                c.getAnnotation(ProviderTag::class.java)?.let { return it }
                c = c.superclass
            }
            return null
        }

        /** The provider registered for this content's class (or a superclass), else null. */
        fun messageProviderOf(content: MessageContent?): IContainerItemProvider.MessageProvider<*>? {
            var c: Class<*>? = content?.javaClass ?: return null
            while (c != null) {
                messageProviders[c]?.let { return it }
                c = c.superclass
            }
            return null
        }

        fun conversationProviderOf(type: Conversation.ConversationType): IContainerItemProvider.ConversationProvider<*>? =
                conversationProviders[type.getName()]
    }
}
