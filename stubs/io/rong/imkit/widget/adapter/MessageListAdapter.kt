// Stand-in for the IM kit (RongCloud-style IMKit 2.x API; not served by any registry): rows of the message list.
// newView inflates rc_item_message (a RelativeLayout); bindView shows the time, the sender's portrait on the
// left (received) or right (sent), the send status, and lets the content's registered provider fill rc_content.
package io.rong.imkit.widget.adapter

import android.content.Context
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import io.rong.imkit.R
import io.rong.imkit.RongIM
import io.rong.imkit.model.UIMessage
import io.rong.imkit.userInfoCache.RongUserInfoManager
import io.rong.imkit.widget.AsyncImageView
import io.rong.imkit.widget.provider.IContainerItemProvider
import io.rong.imlib.model.Message
import io.rong.imlib.model.MessageContent
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

open class MessageListAdapter(private val context: Context) : BaseAdapter() {
    private val items = ArrayList<UIMessage>()

    fun setMessages(messages: List<UIMessage>) {
        items.clear()
        items.addAll(messages)
        notifyDataSetChanged()
    }

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): UIMessage = items[position]

    override fun getItemId(position: Int): Long = items[position].messageId.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: newView(context, position, parent)
        bindView(view, position, getItem(position))
        return view
    }

    open fun newView(context: Context?, position: Int, group: ViewGroup?): View =
            LayoutInflater.from(context ?: this.context).inflate(R.layout.rc_item_message, group, false)

    @Suppress("UNCHECKED_CAST")
    open fun bindView(v: View, position: Int, data: UIMessage?) {
        if (data == null) return
        val provider = RongIM.messageProviderOf(data.content) as IContainerItemProvider.MessageProvider<MessageContent>?
        val tag = provider?.let { RongIM.providerTagOf(it) }
        val center = tag?.centerInHorizontal == true
        val sent = data.messageDirection == Message.MessageDirection.SEND
        val dp = context.resources.displayMetrics.density

        val time = v.findViewById<TextView>(R.id.rc_time)!!
        val previous = if (position in 1..items.size) items[position - 1] else null
        time.visibility = if (previous == null || data.sentTime - previous.sentTime > 5 * 60 * 1000) View.VISIBLE else View.GONE
        time.text = formatTime(data.sentTime)

        val info = data.userInfo ?: RongUserInfoManager.getInstance().getUserInfo(data.senderUserId)
        val left = v.findViewById<AsyncImageView>(R.id.rc_left)!!
        val right = v.findViewById<AsyncImageView>(R.id.rc_right)!!
        val showPortrait = !center && tag?.showPortrait != false
        left.visibility = if (showPortrait && !sent) View.VISIBLE else View.GONE
        right.visibility = if (showPortrait && sent) View.VISIBLE else View.GONE
        for (portrait in arrayOf(left, right)) {
            portrait.setResource(info?.portraitUri, R.drawable.rc_default_portrait)
            portrait.setOnClickListener { RongIM.behaviorListener?.onUserPortraitClick(context, data.conversationType, info) }
            portrait.setOnLongClickListener {
                RongIM.behaviorListener?.onUserPortraitLongClick(context, data.conversationType, info) == true
            }
        }

        val layout = v.findViewById<View>(R.id.rc_layout)!!
        val params = layout.layoutParams as RelativeLayout.LayoutParams
        params.removeRule(RelativeLayout.ALIGN_PARENT_LEFT)
        params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        params.removeRule(RelativeLayout.CENTER_HORIZONTAL)
        params.leftMargin = 0
        params.rightMargin = 0
        when {
            center -> params.addRule(RelativeLayout.CENTER_HORIZONTAL)
            sent -> { params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT); params.rightMargin = (50 * dp).toInt() }
            else -> { params.addRule(RelativeLayout.ALIGN_PARENT_LEFT); params.leftMargin = (50 * dp).toInt() }
        }
        layout.layoutParams = params

        val status = v.findViewById<TextView>(R.id.rc_sent_status)!!
        when (data.sentStatus) {
            Message.SentStatus.FAILED -> { status.text = "!"; status.visibility = View.VISIBLE }
            Message.SentStatus.SENDING -> { status.text = "…"; status.visibility = View.VISIBLE }
            else -> status.visibility = View.GONE
        }

        val frame = v.findViewById<FrameLayout>(R.id.rc_content)!!
        var child = frame.getChildAt(0)
        if (child == null || frame.getTag(R.id.rc_content) !== (provider ?: UNSUPPORTED)) {
            frame.removeAllViews()
            child = provider?.newView(context, frame) ?: TextView(context).apply { text = "[暂不支持的消息]" }
            frame.addView(child)
            frame.setTag(R.id.rc_content, provider ?: UNSUPPORTED)
        }
        val content = data.content
        if (provider == null || content == null) return
        provider.bindView(child, position, data)
        child.setOnClickListener {
            if (RongIM.behaviorListener?.onMessageClick(context, it, data.message) != true)
                provider.onItemClick(it, position, content, data)
        }
        child.setOnLongClickListener {
            if (RongIM.behaviorListener?.onMessageLongClick(context, it, data.message) != true)
                provider.onItemLongClick(it, position, content, data)
            true
        }
    }

    companion object {
        private val UNSUPPORTED = Any()

        fun formatTime(time: Long): String =
                SimpleDateFormat(if (DateUtils.isToday(time)) "HH:mm" else "MM-dd HH:mm", Locale.getDefault()).format(Date(time))
    }
}
