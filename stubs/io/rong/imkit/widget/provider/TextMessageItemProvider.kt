// Stand-in for the IM kit (RongCloud-style IMKit 2.x API; not served by any registry): shows a TextMessage in a
// bubble (layout rc_item_text_message, TextView android.R.id.text1).
package io.rong.imkit.widget.provider

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.rong.imkit.R
import io.rong.imkit.emoticon.AndroidEmoji
import io.rong.imkit.model.ProviderTag
import io.rong.imkit.model.UIMessage
import io.rong.imlib.model.Message
import io.rong.message.TextMessage

@ProviderTag(messageContent = TextMessage::class)
open class TextMessageItemProvider : IContainerItemProvider.MessageProvider<TextMessage>() {
    override fun newView(context: Context, group: ViewGroup): View =
            LayoutInflater.from(context).inflate(R.layout.rc_item_text_message, group, false)

    override fun bindView(v: View?, position: Int, content: TextMessage, data: UIMessage) {
        val text = v?.findViewById<TextView>(android.R.id.text1) ?: return
        text.text = AndroidEmoji.ensure(content.content)
        text.setBackgroundResource(
                if (data.messageDirection == Message.MessageDirection.SEND) R.drawable.rc_ic_bubble_right
                else R.drawable.rc_ic_bubble_left)
    }

    override fun getContentSummary(data: TextMessage?): Spannable = SpannableString(AndroidEmoji.ensure(data?.content))

    override fun onItemClick(view: View, position: Int, content: TextMessage, message: UIMessage) {
    }
}
