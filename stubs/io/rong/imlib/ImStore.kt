// Stand-in for the IM lib (RongCloud-style IMLib 2.x API; not served by any registry): the engine behind
// RongIMClient / RongIM. It keeps one in-memory store (conversations and messages) per user, connects a user
// with a token issued by stub.im.ImCloud, files sent messages into the sender's and the target's stores and
// tells the connected user's listeners and screens. Listener calls and UI updates happen on the main thread.
package io.rong.imlib

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.rong.imkit.RongIM
import io.rong.imkit.widget.provider.IContainerItemProvider
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Conversation.ConversationType
import io.rong.imlib.model.Message
import io.rong.imlib.model.MessageContent
import io.rong.message.ImageMessage
import io.rong.message.TextMessage
import io.rong.push.notification.PushMessageReceiver
import io.rong.push.notification.PushNotificationMessage
import stub.im.ImCloud
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Messages never leave the process. A send files a copy straight into the target user's in-memory
 * store and tells that user's listeners, so delivery needs no network and nothing survives a
 * restart. The real IM lib instead passes each message through its cloud service to the other
 * device.
 */
object ImStore {
    private const val TAG = "ImStore"
    private val main by lazy { Handler(Looper.getMainLooper()) }
    private val lock = Any()

    private class Conv(val type: ConversationType, val targetId: String) {
        var top = false
        var unread = 0
        val messages = ArrayList<Message>()
    }

    /** user id → (conversation key → conversation) */
    private val stores = HashMap<String, LinkedHashMap<String, Conv>>()
    private val messageTypes = ConcurrentHashMap<String, Class<out MessageContent>>()
    private val observers = CopyOnWriteArrayList<Runnable>()
    private var nextMessageId = 1

    var appContext: Context? = null
        private set

    @Volatile
    var currentUserId: String? = null
        private set

    /** The user who disconnected without logout: messages for them are pushed to the app. */
    @Volatile
    private var pushUserId: String? = null

    /** The conversation a screen shows now (its messages are not counted as unread). */
    @Volatile
    var openConversation: String? = null

    /** False = the IM cloud cannot be reached: connect fails with RC_NET_UNAVAILABLE (tests may set it). */
    @Volatile
    var reachable = true

    var receiveListener: RongIMClient.OnReceiveMessageListener? = null
    var statusListener: RongIMClient.ConnectionStatusListener? = null
    var sendListener: RongIM.OnSendMessageListener? = null

    init {
        registerMessageType(TextMessage::class.java)
        registerMessageType(ImageMessage::class.java)
    }

    fun init(context: Context) {
        appContext = context.applicationContext ?: context
    }

    fun key(type: ConversationType, targetId: String) = type.getName() + ":" + targetId

    private fun isMain() = Looper.myLooper() == Looper.getMainLooper()

    fun onMain(block: () -> Unit) {
        if (isMain()) block() else main.post(block)
    }

    /** Screens register here to redraw when the connected user's store changes. */
    fun addObserver(o: Runnable) { observers.add(o) }

    fun removeObserver(o: Runnable) { observers.remove(o) }

    fun notifyChanged() = onMain { observers.forEach { it.run() } }

    private fun changed() = notifyChanged()

    // ---- connection ----

    fun connect(token: String, callback: RongIMClient.ConnectCallback?) {
        // The token is turned into a user id locally by ImCloud.userOf rather than being checked
        // by the IM server. The result reaches the callback on a later main-loop turn.
        val userId = ImCloud.userOf(token)
        main.post {
            if (!reachable) {
                callback?.onError(RongIMClient.ErrorCode.RC_NET_UNAVAILABLE)
                return@post
            }
            if (userId == null) {
                callback?.onTokenIncorrect()
                return@post
            }
            if (currentUserId != null && currentUserId != userId) disconnect(true)
            currentUserId = userId
            pushUserId = userId
            statusListener?.onChanged(RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED)
            callback?.onSuccess(userId)
            changed()
        }
    }

    fun disconnect(logout: Boolean) {
        if (logout) pushUserId = null
        if (currentUserId == null) return
        currentUserId = null
        onMain {
            statusListener?.onChanged(RongIMClient.ConnectionStatusListener.ConnectionStatus.DISCONNECTED)
            changed()
        }
    }

    // ---- message types ----

    fun registerMessageType(type: Class<out MessageContent>) {
        val tag = type.getAnnotation(MessageTag::class.java)
                ?: throw IllegalArgumentException("$type has no @MessageTag")
        type.getConstructor(ByteArray::class.java) // fails early when the decoding constructor is missing
        messageTypes[tag.value] = type
    }

    fun objectNameOf(content: MessageContent?): String? =
            content?.javaClass?.getAnnotation(MessageTag::class.java)?.value

    private fun flagOf(content: MessageContent?): Int =
            content?.javaClass?.getAnnotation(MessageTag::class.java)?.flag ?: MessageTag.ISCOUNTED

    fun decode(objectName: String, data: ByteArray): MessageContent? {
        val type = messageTypes[objectName] ?: return null
        return type.getConstructor(ByteArray::class.java).newInstance(data)
    }

    // ---- store ----

    private fun storeOf(userId: String) = stores.getOrPut(userId) { LinkedHashMap() }

    private fun convOf(userId: String, type: ConversationType, targetId: String) =
            storeOf(userId).getOrPut(key(type, targetId)) { Conv(type, targetId) }

    /** Files [message] into [userId]'s store; returns the stored message. */
    private fun file(userId: String, message: Message, countUnread: Boolean): Message {
        synchronized(lock) {
            message.messageId = nextMessageId++
            val conv = convOf(userId, message.conversationType, message.targetId)
            conv.messages.add(message)
            if (countUnread && flagOf(message.content) == MessageTag.ISCOUNTED &&
                    !(userId == currentUserId && openConversation == key(conv.type, conv.targetId))) conv.unread++
            return message
        }
    }

    /** The connected user's messages with [targetId], oldest first. */
    fun messages(type: ConversationType, targetId: String): List<Message> {
        val me = currentUserId ?: return emptyList()
        synchronized(lock) { return stores[me]?.get(key(type, targetId))?.messages?.toList() ?: emptyList() }
    }

    /** The connected user's conversations, top ones first, then newest first. */
    fun conversations(): List<Conversation> {
        val me = currentUserId ?: return emptyList()
        synchronized(lock) {
            return storeOf(me).values.map { c ->
                Conversation(c.type, c.targetId).apply {
                    isTop = c.top
                    unreadMessageCount = c.unread
                    latestMessage = c.messages.lastOrNull()
                }
            }.sortedWith(compareBy<Conversation>({ !it.isTop }, { -it.sentTime }))
        }
    }

    fun clearUnread(type: ConversationType, targetId: String) {
        val me = currentUserId ?: return
        val had = synchronized(lock) {
            val conv = stores[me]?.get(key(type, targetId))
            val n = conv?.unread ?: 0
            conv?.unread = 0
            n
        }
        if (had > 0) changed()
    }

    fun setTop(type: ConversationType, targetId: String, top: Boolean): Boolean {
        val me = currentUserId ?: return false
        synchronized(lock) { convOf(me, type, targetId).top = top }
        changed()
        return true
    }

    /** Deletes the connected user's messages with these ids; false when none was found. */
    fun deleteMessages(ids: IntArray): Boolean {
        val me = currentUserId ?: return false
        var removed = 0
        synchronized(lock) {
            stores[me]?.values?.forEach { c -> removed += c.messages.count { it.messageId in ids }; c.messages.removeAll { it.messageId in ids } }
        }
        changed()
        return removed > 0
    }

    // ---- sending and delivery ----

    /** Runs on the main thread: send listener, sender's store, target's store, callbacks. */
    fun send(message: Message, callback: IRongCallback.ISendMessageCallback?) = onMain {
        val listener = sendListener
        val m = if (listener != null) listener.onSend(message) else message
        if (m == null) {
            callback?.onError(message, RongIMClient.ErrorCode.MSG_BLOCKED_BY_SEND_LISTENER)
            return@onMain
        }
        val me = currentUserId
        m.messageDirection = Message.MessageDirection.SEND
        m.senderUserId = me
        m.sentTime = System.currentTimeMillis()
        m.objectName = objectNameOf(m.content)
        val error = when {
            me == null -> RongIMClient.ErrorCode.RC_NET_UNAVAILABLE
            m.targetId.isNullOrEmpty() || m.conversationType == null || m.content == null || m.objectName == null ->
                RongIMClient.ErrorCode.PARAMETER_ERROR
            else -> null
        }
        if (error != null || me == null) {
            m.sentStatus = Message.SentStatus.FAILED
            listener?.onSent(m, RongIM.SentMessageErrorCode.UNKNOWN)
            callback?.onError(m, error)
            return@onMain
        }
        m.sentStatus = Message.SentStatus.SENDING
        file(me, m, false)
        callback?.onAttached(m)
        changed()
        // The receiver's copy is filed synchronously inside this call. So onSuccess and SENT only
        // mean the message reached the target's local store, not that a server acknowledged it.
        val copy = m.copy().apply {
            messageDirection = Message.MessageDirection.RECEIVE
            targetId = me
            sentStatus = Message.SentStatus.SENT
            receivedTime = System.currentTimeMillis()
        }
        receive(m.targetId, copy)
        m.sentStatus = Message.SentStatus.SENT
        listener?.onSent(m, null)
        callback?.onSuccess(m)
        changed()
    }

    /** Files [message] (direction RECEIVE, targetId = the other side) into [userId]'s store. */
    private fun receive(userId: String, message: Message) {
        file(userId, message, true)
        if (userId == currentUserId) onMain {
            receiveListener?.onReceived(message, 0)
            changed()
        } else if (userId == pushUserId && flagOf(message.content) != MessageTag.NONE) push(message)
    }

    private fun push(message: Message) {
        val context = appContext ?: return
        val content = message.content
        val summary = RongIM.messageProviderOf(content)?.let {
            @Suppress("UNCHECKED_CAST")
            (it as IContainerItemProvider.MessageProvider<MessageContent>).getContentSummary(content)?.toString()
        } ?: "[新消息]"
        val push = PushNotificationMessage(message.conversationType.getName(), message.targetId,
                message.senderUserId, message.objectName ?: "", summary)
        onMain {
            context.sendBroadcast(Intent(PushMessageReceiver.ACTION_ARRIVED).setPackage(context.packageName)
                    .putExtra(PushMessageReceiver.EXTRA_MESSAGE, push))
        }
    }

    /** See stub.im.ImCloud.deliver. */
    fun deliver(senderId: String, targetId: String, conversationType: String, objectName: String, json: String) {
        val content = decode(objectName, json.toByteArray(Charsets.UTF_8))
        if (content == null) {
            Log.w(TAG, "dropped a message of unregistered type $objectName")
            return
        }
        val now = System.currentTimeMillis()
        val message = Message.obtain(senderId, ConversationType.valueOf(conversationType.toUpperCase(Locale.US)), content).apply {
            messageDirection = Message.MessageDirection.RECEIVE
            senderUserId = senderId
            sentStatus = Message.SentStatus.SENT
            sentTime = now
            receivedTime = now
            this.objectName = objectName
        }
        receive(targetId, message)
    }
}
