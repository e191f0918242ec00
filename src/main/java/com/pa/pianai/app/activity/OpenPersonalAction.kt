/*
 * Opens PersonalActivity for the given user, passing the user id as an Int extra named "id".
 */
package com.pa.pianai.app.activity

import io.rong.imlib.model.Conversation
import io.rong.imlib.model.UserInfo
import org.jetbrains.anko.startActivity

class OpenPersonalAction(val info: UserInfo,val activity: ConversationActivity,val conversationType: Conversation.ConversationType): () -> Unit {

    override fun invoke() {

        // toInt throws NumberFormatException if userId is not a decimal integer.
        activity.startActivity<PersonalActivity>("id" to info.userId.toInt())
    }
}
