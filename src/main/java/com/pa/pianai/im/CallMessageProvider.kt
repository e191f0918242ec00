/*
 * Renders CallMessage items in a RongIM conversation. newView inflates the library's text-message
 * layout and caches its text view in a ViewHolder stored as the view's tag. bindView later reuses
 * that holder to choose the bubble side and text from the message direction. getContentSummary
 * supplies a fixed one-line summary.
 */
package com.pa.pianai.im

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pa.pianai.R
import io.rong.imkit.model.ProviderTag
import io.rong.imkit.model.UIMessage
import io.rong.imkit.widget.provider.IContainerItemProvider
import io.rong.imlib.model.Message
import org.jetbrains.anko.AnkoLogger

@ProviderTag(
        messageContent = CallMessage::class,
        showSummaryWithName = false,
        centerInHorizontal = false
)
class CallMessageProvider : IContainerItemProvider.MessageProvider<CallMessage>(), AnkoLogger {

    override fun newView(context: Context, group: ViewGroup): View {
        val view = LayoutInflater.from(context).inflate(R.layout.rc_item_text_message, null)
        // The !! makes newView throw at once if the layout has no android.R.id.text1, so the
        // holder always holds a non-null TextView.
        view.tag = ViewHolder(
                contentView = view.findViewById<TextView>(android.R.id.text1)!!)
        return view
    }

    private data class ViewHolder(
            val contentView: TextView
    )

    override fun bindView(view: View, position: Int, message: CallMessage, data: UIMessage) {
        /**
         * A view that carries no ViewHolder tag is left untouched.
         */
        val holder = (view.tag as? ViewHolder) ?: return
        when (data.messageDirection) {
            // Sent calls only switch to the right-hand bubble. The invitation text is set just for
            // received ones.
            Message.MessageDirection.SEND -> {
                holder.contentView.setBackgroundResource(R.drawable.rc_ic_bubble_right)
            }
            Message.MessageDirection.RECEIVE -> {
                holder.contentView.setBackgroundResource(R.drawable.rc_ic_bubble_left)
                holder.contentView.text = "[对方邀请您视频聊天]"
            }
            else -> {
            }
        }
    }

    /**
     * Returns null for a null message and otherwise a fixed label. The url is never shown in the
     * summary.
     */
    override fun getContentSummary(data: CallMessage?): Spannable? {
        return data?.let {
            SpannableString("[视频消息]")
        }
    }

    override fun onItemClick(view: View, position: Int, message: CallMessage, data: UIMessage) {

    }

    override fun onItemLongClick(view: View, position: Int, message: CallMessage, data: UIMessage) {

    }
}
