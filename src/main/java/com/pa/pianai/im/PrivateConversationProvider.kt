/*
 * Customises the private-conversation row in the list. Text previews are cut, then masked while
 * the current user is locked out. A pinned-chat marker is toggled before the base provider binds
 * the row.
 */
package com.pa.pianai.im

import android.text.SpannableString
import android.view.View

import com.pa.pianai.R
import com.pa.pianai.model.enum_.Gender
import com.pa.pianai.utils.AppUtils

import io.rong.imkit.emoticon.AndroidEmoji
import io.rong.imkit.model.ConversationProviderTag
import io.rong.imkit.model.UIConversation
import io.rong.imlib.model.Conversation
import io.rong.message.TextMessage

import org.jetbrains.anko.AnkoLogger

@ConversationProviderTag(conversationType = "private", portraitPosition = 1)
class PrivateConversationProvider : io.rong.imkit.widget.provider.PrivateConversationProvider(), AnkoLogger {

    override fun bindView(view: View?, position: Int, data: UIConversation?) {

        val messageContent = data?.messageContent

        if (messageContent is TextMessage) {

            var content = messageContent.content

            // Previews keep at most the first 100 characters.
            if (content.length > 100) content = content.substring(0, 100)

            // Same lock rule as for image messages; with no current user, masking applies.
            val needHideNumber = AppUtils.me?.run {
                when (this.gender) {
                    Gender.Male -> this.vipState < 1
                    Gender.Female -> this.authState < 2
                }
            } ?: true

            // Masks digits, letters and numeral characters in messages from the other side
            if (needHideNumber) {

                // Only text the user didn't send is masked, with sender ids compared as strings;
                // each matching character becomes one "*", so "call 88" becomes "**** **".
                if (data!!.conversationSenderId != AppUtils.me?.id?.let { "$it" })
                    if (content.contains("[0-9a-zA-Z一二三四五六七八九零壹贰叁肆伍陆柒捌玖①②③④⑤⑥⑦⑧⑨⑩⊙]".toRegex()))
                        content = content.replace("[0-9a-zA-Z一二三四五六七八九零壹贰叁肆伍陆柒捌玖①②③④⑤⑥⑦⑧⑨⑩⊙]".toRegex(), "*")

            }

            // data can't be null here because its message content is a TextMessage.
            data!!.setConversationContent(SpannableString(AndroidEmoji.ensure(content)))
        }

        view?.findViewById<View>(
                R.id.rc_conversation_chat
        )?.apply {
            // The marker shows only for pinned private conversations.
            visibility = if (data?.conversationType == Conversation.ConversationType.PRIVATE && data?.isTop == true) View.VISIBLE else View.GONE
        }

        super.bindView(view, position, data)
    }

}
