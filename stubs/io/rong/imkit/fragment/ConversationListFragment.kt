// Stand-in for the IM kit (RongCloud-style IMKit 2.x API; not served by any registry): the connected user's
// conversations, pinned ones (also those a provider pins as it binds them) first, then newest first, of the
// types named in the uri's query (rong://<app>/conversationlist?private=false&system=false; none named: all).
// Rows come from the conversation provider registered for the type; a tap opens the conversation through
// RongIM.startConversation.
package io.rong.imkit.fragment

import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import io.rong.imkit.R
import io.rong.imkit.RongIM
import io.rong.imkit.model.UIConversation
import io.rong.imkit.userInfoCache.RongUserInfoManager
import io.rong.imkit.widget.provider.IContainerItemProvider
import io.rong.imkit.widget.provider.PrivateConversationProvider
import io.rong.imlib.ImStore
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.MessageContent

open class ConversationListFragment : Fragment() {
    /** Callers use both `uri = …` and `setUri(…)`, so the property's accessors get other JVM names. */
    var uri: Uri? = null
        @JvmName("uri") get
        @JvmName("uri") set

    fun getUri(): Uri? = uri

    fun setUri(uri: Uri?) {
        this.uri = uri
    }

    private val rows = ArrayList<UIConversation>()
    private val observer = Runnable { refresh() }
    private var empty: View? = null

    private val adapter = object : BaseAdapter() {
        override fun getCount() = rows.size
        override fun getItem(position: Int) = rows[position]
        override fun getItemId(position: Int) = position.toLong()

        @Suppress("UNCHECKED_CAST")
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val data = rows[position]
            val provider = (RongIM.conversationProviderOf(data.conversationType) ?: DEFAULT)
                    as IContainerItemProvider.ConversationProvider<UIConversation>
            val view = if (convertView != null && convertView.getTag(R.id.rc_list) === provider) convertView
            else provider.newView(parent.context, parent).apply { setTag(R.id.rc_list, provider) }
            val wasTop = data.isTop
            provider.bindView(view, position, data)
            // A provider may pin its row as it binds it: the conversation is kept on top from then on.
            if (data.isTop && !wasTop) parent.post { ImStore.setTop(data.conversationType, data.conversationTargetId, true) }
            return view
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.rc_fr_conversationlist, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (uri == null) uri = activity?.intent?.data
        empty = view.findViewById(R.id.rc_empty)
        view.findViewById<ListView>(R.id.rc_list)!!.apply {
            adapter = this@ConversationListFragment.adapter
            setOnItemClickListener { _, _, position, _ ->
                val row = rows[position]
                RongIM.getInstance().startConversation(context, row.conversationType, row.conversationTargetId,
                        row.getUIConversationTitle())
            }
        }
        ImStore.addObserver(observer)
        refresh()
    }

    override fun onDestroyView() {
        ImStore.removeObserver(observer)
        super.onDestroyView()
    }

    @Suppress("UNCHECKED_CAST")
    private fun refresh() {
        val types = uri?.queryParameterNames ?: emptySet<String>()
        rows.clear()
        ImStore.conversations().filter { types.isEmpty() || it.conversationType.getName() in types }.forEach { c ->
            val info = RongUserInfoManager.getInstance().getUserInfo(c.targetId)
            val latest = c.latestMessage
            val content = latest?.content
            val provider = RongIM.messageProviderOf(content) as IContainerItemProvider.MessageProvider<MessageContent>?
            rows.add(UIConversation().apply {
                conversationType = c.conversationType
                conversationTargetId = c.targetId
                conversationSenderId = latest?.senderUserId
                messageContent = content
                conversationContent = (if (content != null) provider?.getContentSummary(content) else null) ?: SpannableString("")
                setUIConversationTitle(info?.name?.takeIf { it.isNotEmpty() } ?: c.targetId)
                iconUrl = info?.portraitUri
                setUIConversationTime(c.sentTime)
                unReadMessageCount = c.unreadMessageCount
                isTop = c.isTop
            })
        }
        adapter.notifyDataSetChanged()
        empty?.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
    }

    companion object {
        private val DEFAULT = PrivateConversationProvider()
    }
}
