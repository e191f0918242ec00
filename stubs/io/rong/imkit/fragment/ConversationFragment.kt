// Stand-in for the IM kit (RongCloud-style IMKit 2.x API; not served by any registry): one conversation's screen.
// Its uri (rong://<app>/conversation/<type>?targetId=<id>, else the activity's intent data) names the
// conversation; it lists the connected user's messages (rows from onResolveAdapter, redrawn on every store
// change) and sends a TextMessage from the input bar, or an ImageMessage picked through the "+" button.
package io.rong.imkit.fragment

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import io.rong.imkit.R
import io.rong.imkit.RongExtension
import io.rong.imkit.RongIM
import io.rong.imkit.model.UIMessage
import io.rong.imkit.widget.adapter.MessageListAdapter
import io.rong.imlib.ImStore
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message
import io.rong.imlib.model.MessageContent
import io.rong.message.ImageMessage
import io.rong.message.TextMessage
import java.util.Locale

open class ConversationFragment : Fragment() {
    /** Callers use both `uri = …` and `setUri(…)`, so the property's accessors get other JVM names. */
    var uri: Uri? = null
        @JvmName("uri") get
        @JvmName("uri") set

    fun getUri(): Uri? = uri

    fun setUri(uri: Uri?) {
        this.uri = uri
    }

    private var type: Conversation.ConversationType? = null
    private var targetId: String? = null
    private var adapter: MessageListAdapter? = null
    private var list: ListView? = null
    private val observer = Runnable { refresh() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.rc_fr_conversation, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initFragment(uri ?: activity?.intent?.data)
    }

    /** Binds the screen to the conversation [uri] names; runs once the view exists. */
    open fun initFragment(uri: Uri?) {
        this.uri = uri
        val view = view ?: return
        type = try {
            uri?.lastPathSegment?.let { Conversation.ConversationType.valueOf(it.toUpperCase(Locale.US)) }
        } catch (e: IllegalArgumentException) {
            null
        }
        targetId = uri?.getQueryParameter("targetId")
        val adapter = onResolveAdapter(view.context)
        this.adapter = adapter
        list = findViewById<ListView>(view, R.id.rc_list).apply { this.adapter = adapter }
        findViewById<RongExtension>(view, R.id.rc_extension).apply {
            onSendText = { send(TextMessage.obtain(it)) }
            onPluginClick = {
                try {
                    // The "+" button goes straight to the system image picker, with no plugin
                    // board as in IMKit, and nothing happens when no app can pick.
                    startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_IMAGE)
                } catch (e: ActivityNotFoundException) {
                }
            }
        }
        ImStore.removeObserver(observer)
        ImStore.addObserver(observer)
        refresh()
    }

    open fun onResolveAdapter(context: Context): MessageListAdapter = MessageListAdapter(context)

    protected fun <T : View> findViewById(view: View?, id: Int): T =
            view?.findViewById<T>(id) ?: throw IllegalArgumentException("no view with id $id")

    private fun send(content: MessageContent) {
        val t = type ?: return
        val id = targetId ?: return
        RongIM.getInstance().sendMessage(Message.obtain(id, t, content), null, null, null)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val picked = data?.data
        if (requestCode == REQUEST_IMAGE && resultCode == Activity.RESULT_OK && picked != null)
            // The picked content Uri serves as both thumbnail and local image, whereas IMKit's
            // image plugin first writes a compressed image and a thumbnail.
            send(ImageMessage.obtain(picked, picked))
        else super.onActivityResult(requestCode, resultCode, data)
    }

    private fun refresh() {
        val t = type ?: return
        val id = targetId ?: return
        val adapter = adapter ?: return
        adapter.setMessages(ImStore.messages(t, id).map { UIMessage.obtain(it) })
        list?.setSelection(adapter.count - 1)
        if (isResumed) ImStore.clearUnread(t, id)
    }

    override fun onResume() {
        super.onResume()
        val t = type ?: return
        val id = targetId ?: return
        ImStore.openConversation = ImStore.key(t, id)
        ImStore.clearUnread(t, id)
    }

    override fun onPause() {
        ImStore.openConversation = null
        super.onPause()
    }

    override fun onDestroyView() {
        ImStore.removeObserver(observer)
        super.onDestroyView()
    }

    companion object {
        private const val REQUEST_IMAGE = 0x4d1
    }
}
