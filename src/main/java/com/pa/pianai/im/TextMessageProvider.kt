/*
 * Masks characters of RongIM text messages with asterisks when the current user is gated, both in
 * conversation-list summaries and in the chat bubble. A user is gated when AppUtils.me is null,
 * when a male has vipState below 1, or when a female has authState below 2. The bubble path also
 * skips the user's own messages and SYSTEM conversations, and it adds a notice line.
 */
package com.pa.pianai.im

import android.text.Spannable
import android.text.SpannableString
import android.view.View
import android.widget.TextView

import com.pa.pianai.model.enum_.Gender
import com.pa.pianai.utils.AppUtils

import io.rong.imkit.model.ProviderTag
import io.rong.imkit.model.UIMessage
import io.rong.imkit.widget.provider.TextMessageItemProvider
import io.rong.imlib.model.Conversation
import io.rong.message.TextMessage

import org.jetbrains.anko.AnkoLogger

@ProviderTag(messageContent = TextMessage::class, showReadState = true)
class TextMessageProvider : TextMessageItemProvider(), AnkoLogger {

    override fun getContentSummary(data: TextMessage?): Spannable {
        val summary = super.getContentSummary(data)

        if (data == null) return summary

        val globalMe = AppUtils.me
        // This when has no else branch, so it must cover every Gender value to compile as an
        // expression.
        val disabled = if (globalMe == null) true else when (globalMe.gender) {
            Gender.Male -> globalMe.vipState < 1
            Gender.Female -> globalMe.authState < 2
        }

        // Digits, latin letters and Chinese numerals are masked for users without VIP / verification
        if (disabled && "[0-9a-zA-Z一二三四五六七八九零壹贰叁肆伍陆柒捌玖①②③④⑤⑥⑦⑧⑨⑩⊙]".toRegex().containsMatchIn(summary)) {
            // Each matching character becomes one "*", so "好123" turns into "好***". Rebuilding
            // from a plain String drops any spans the summary carried.
            return SpannableString("[0-9a-zA-Z一二三四五六七八九零壹贰叁肆伍陆柒捌玖①②③④⑤⑥⑦⑧⑨⑩⊙]".toRegex().replace(summary, "*"))
        }

        return summary
    }

    override fun bindView(v: View?, position: Int, content: TextMessage, data: UIMessage) {
        super.bindView(v, position, content, data)

        val globalMe = AppUtils.me
        val disabled = when {
            globalMe == null -> true
            else -> when (globalMe.gender) {
                Gender.Male -> globalMe.vipState < 1
                Gender.Female -> globalMe.authState < 2
            } && data.senderUserId != globalMe.id.toString() && data.conversationType != Conversation.ConversationType.SYSTEM
        }

        if (disabled && v != null) {
            val tv = v.findViewById<View>(android.R.id.text1) as TextView

            // The text is replaced only on a match. Otherwise the text bound by super stays, so
            // the notice line appears only on masked bubbles.
            if ("[0-9a-zA-Z一二三四五六七八九零壹贰叁肆伍陆柒捌玖①②③④⑤⑥⑦⑧⑨⑩⊙]".toRegex().containsMatchIn(content.content)) {
                tv.text = "[0-9a-zA-Z一二三四五六七八九零壹贰叁肆伍陆柒捌玖①②③④⑤⑥⑦⑧⑨⑩⊙]".toRegex().replace(content.content, "*") + "\n(非VIP会员,系统屏蔽)"
            }
        }
    }
}
