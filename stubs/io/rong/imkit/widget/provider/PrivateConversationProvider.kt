// Stand-in for the IM kit (RongCloud-style IMKit 2.x API; not served by any registry): a conversation-list row
// (layout rc_item_conversation): portrait, title, time, summary, unread count; pinned rows are tinted.
package io.rong.imkit.widget.provider

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.rong.imkit.R
import io.rong.imkit.model.ConversationProviderTag
import io.rong.imkit.model.UIConversation
import io.rong.imkit.widget.AsyncImageView
import io.rong.imkit.widget.adapter.MessageListAdapter

@ConversationProviderTag(conversationType = "private", portraitPosition = 1)
open class PrivateConversationProvider : IContainerItemProvider.ConversationProvider<UIConversation> {
    override fun newView(context: Context, group: ViewGroup): View =
            LayoutInflater.from(context).inflate(R.layout.rc_item_conversation, group, false)

    override fun bindView(view: View?, position: Int, data: UIConversation?) {
        if (view == null || data == null) return
        view.setBackgroundColor(if (data.isTop) 0xFFF2F2F6.toInt() else 0xFFFFFFFF.toInt())
        view.findViewById<AsyncImageView>(R.id.rc_conversation_portrait)?.setResource(data.iconUrl, R.drawable.rc_default_portrait)
        view.findViewById<TextView>(R.id.rc_conversation_title)?.text = data.getUIConversationTitle()
        view.findViewById<TextView>(R.id.rc_conversation_content)?.text = data.conversationContent
        view.findViewById<TextView>(R.id.rc_conversation_time)?.text =
                if (data.getUIConversationTime() > 0) MessageListAdapter.formatTime(data.getUIConversationTime()) else ""
        view.findViewById<TextView>(R.id.rc_unread_message)?.apply {
            val count = data.unReadMessageCount
            visibility = if (count > 0) View.VISIBLE else View.GONE
            text = if (count > 99) "99+" else count.toString()
        }
    }
}
