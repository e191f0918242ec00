/*
 * Renders app:system messages as centred items in a chat and supplies their conversation-list
 * summary. newView builds a padded white frame holding one black text view and stores a ViewHolder
 * in the frame's tag. bindView reads that tag back and writes the message text, so both must agree
 * on the tag's type. Clicks and long clicks do nothing.
 */
package com.pa.pianai.im

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import io.rong.imkit.emoticon.AndroidEmoji
import io.rong.imkit.model.ProviderTag
import io.rong.imkit.model.UIMessage
import io.rong.imkit.widget.provider.IContainerItemProvider

import org.jetbrains.anko.AnkoContextImpl
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

@ProviderTag(
    messageContent = SystemMessage::class,
    showSummaryWithName = false,
    centerInHorizontal = true
)
class SystemMessageProvider : IContainerItemProvider.MessageProvider<SystemMessage>() {
    override fun getContentSummary(message: SystemMessage?): Spannable? {
        if (message == null) return null
        // The summary keeps at most the first 100 characters, so a 150-character text shows only
        // its first 100; null content gives no summary.
        val content = message.content?.run {
            if (length > 100) {
                this.substring(0, 100)
            } else {
                this
            }
        } ?: return null
        return SpannableString(
                AndroidEmoji.ensure(
                        content
                )
        )
    }

    override fun onItemClick(
            view: View, position: Int, message: SystemMessage, data: UIMessage
    ) {
    }

    override fun newView(context: Context, group: ViewGroup): View {
        return AnkoContextImpl(
                context, context, false
        ).apply {
            frameLayout {
                // 10dp is converted to pixels once and used for all four sides.
                context.dip(10).apply { setPadding(this, this, this, this) }
                backgroundColor = Color.WHITE

                val text = textView {
                    textSize = 14f
                    textColor = Color.BLACK
                }.lparams(
                        wrapContent, wrapContent
                ) {
                    // This overrides the wrapContent width, so the text spans the whole frame.
                    width = matchParent
                }
                tag = ViewHolder(text)
            }
        }.view
    }

    override fun onItemLongClick(
            view: View, position: Int, message: SystemMessage, data: UIMessage
    ) {
    }

    override fun bindView(
            view: View, position: Int, message: SystemMessage, data: UIMessage
    ) {
        // A view whose tag is not a ViewHolder is left unchanged.
        val holder = view.tag as? ViewHolder
        holder?.contentView?.text = message.content
    }

    private data class ViewHolder(val contentView: TextView)
}
