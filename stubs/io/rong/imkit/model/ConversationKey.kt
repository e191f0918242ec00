// Stand-in for the IM kit (RongCloud-style IMKit 2.x API; not served by any registry): a conversation's cache key.
package io.rong.imkit.model

import io.rong.imlib.model.Conversation

class ConversationKey private constructor(private val key: String) {
    fun getKey(): String = key

    companion object {
        @JvmStatic
        fun obtain(targetId: String, type: Conversation.ConversationType): ConversationKey =
                ConversationKey(targetId + "_" + type.getName())
    }
}
