/*
 * Opens a private conversation with the photo's owner, passing the owner's id as the target.
 * Photos without a userId are ignored, and the signed-in user's own photos only show a toast.
 */
package com.pa.pianai.ui

import android.widget.Toast

import com.pa.pianai.model.bean.Photo
import com.pa.pianai.ui.adapter.PhotoRecyclerAdapter
import com.pa.pianai.utils.AppUtils

import io.rong.imkit.RongIM
import io.rong.imlib.model.Conversation

import org.jetbrains.anko.AnkoContext

internal class StartChatAction(
    private val adapter: PhotoRecyclerAdapter,
    private val context: AnkoContext<*>,
    private val fragment: RecentFragmentUI,
    private val uiContext: AnkoContext<*>
) : (Photo) -> Unit {
    override fun invoke(it: Photo) {
        val userId = it.userId ?: return

        // When no user is signed in, me?.id is null and never equals userId, so the conversation
        // is opened.
        if (AppUtils.me?.id == userId) {
            Toast.makeText(context.ctx, "不能与自己聊天", Toast.LENGTH_SHORT).show()
        } else {
            RongIM.getInstance().startConversation(
                adapter.context,
                Conversation.ConversationType.PRIVATE, userId.toString(), ""
            )
        }
    }
}
