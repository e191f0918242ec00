// Stand-in for the IM kit (RongCloud-style IMKit 2.x API; not served by any registry): shows an ImageMessage's
// thumbnail; a tap opens the image with ACTION_VIEW.
package io.rong.imkit.widget.provider

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.text.Spannable
import android.text.SpannableString
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import io.rong.imkit.R
import io.rong.imkit.model.ProviderTag
import io.rong.imkit.model.UIMessage
import io.rong.imkit.widget.AsyncImageView
import io.rong.imlib.model.Message
import io.rong.message.ImageMessage

@ProviderTag(messageContent = ImageMessage::class)
open class ImageMessageItemProvider : IContainerItemProvider.MessageProvider<ImageMessage>() {
    override fun newView(context: Context, group: ViewGroup): View = AsyncImageView(context).apply {
        val size = (160 * context.resources.displayMetrics.density).toInt()
        adjustViewBounds = true
        maxWidth = size
        maxHeight = size
        minimumWidth = size / 3
        minimumHeight = size / 3
        scaleType = ImageView.ScaleType.FIT_CENTER
    }

    override fun bindView(v: View, position: Int, content: ImageMessage, message: UIMessage) {
        v.setBackgroundResource(
                if (message.messageDirection == Message.MessageDirection.SEND) R.drawable.rc_ic_bubble_no_right
                else R.drawable.rc_ic_bubble_no_left)
        (v as? AsyncImageView)?.setResource(content.thumUri ?: content.mediaUrl, 0)
    }

    override fun getContentSummary(data: ImageMessage?): Spannable = SpannableString("[图片]")

    /**
     * A tap hands the image to any installed app that handles ACTION_VIEW and silently does
     * nothing when there is none. The kit's own provider opens its built-in picture viewer
     * instead.
     */
    override fun onItemClick(view: View, position: Int, content: ImageMessage, message: UIMessage) {
        val uri = content.mediaUrl ?: content.thumUri ?: return
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (view.context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            view.context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
        }
    }
}
