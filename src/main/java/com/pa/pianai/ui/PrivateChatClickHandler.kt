/*
 * Handles a tap on a moment by opening a private Rong IM conversation with the moment's author. If
 * the author is the signed-in user from AppUtils.me, it shows a toast instead. It is used as a
 * plain (Moment) -> Unit function.
 */
package com.pa.pianai.ui

import android.widget.Toast
import com.pa.pianai.model.bean.Moment
import com.pa.pianai.ui.adapter.MomentRecyclerAdapter
import com.pa.pianai.utils.AppUtils
import io.rong.imkit.RongIM
import io.rong.imlib.model.Conversation
import org.jetbrains.anko.AnkoContext

internal class PrivateChatClickHandler(val adapter: MomentRecyclerAdapter,
                                       val context: AnkoContext<Any>,
                                       val ui: PrivateFragmentUI,
                                       val uiContext: AnkoContext<Any>): (Moment)->Unit {
    override fun invoke(moment: Moment){
        val feedUser = moment.user
        // A moment whose user has no id is ignored.
        val userId = feedUser.id ?: return

        val me = AppUtils.me
        // If AppUtils.me is null, this compares null with userId, so the chat still opens.
        if (me?.id == userId) {
            Toast.makeText(context.ctx, "不能与自己聊天", Toast.LENGTH_SHORT).show()
        } else {
            // The user id is passed as the string target id with an empty title, started from the
            // adapter's context.
            RongIM.getInstance().startConversation(adapter.context, Conversation.ConversationType.PRIVATE, userId.toString(), "")
        }
    }

}
