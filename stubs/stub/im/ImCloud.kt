// Stand-in for the IM cloud (not the app's code): the in-process meeting point between the server
// stand-in, which issues IM tokens and sends system / video-call messages, and the IM stand-in
// (io.rong.*), which connects users with those tokens and keeps their messages.
package stub.im

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object ImCloud {
    private val tokens = ConcurrentHashMap<String, String>()

    /** Issues an IM token for [userId]; the server stand-in puts it in the user's `im_token`. */
    fun issueToken(userId: String): String {
        val token = "im-$userId-${UUID.randomUUID()}"
        tokens[token] = userId
        return token
    }

    /** The user a token was issued to, or null for a token nobody issued. */
    fun userOf(token: String): String? = tokens[token]

    /**
     * Delivers a message from [senderId] to [targetId]'s store. [conversationType] is a
     * ConversationType name ("PRIVATE", "SYSTEM"), [objectName] the message tag ("RC:TxtMsg",
     * "app:system", "app:VideoCall"), [json] its encoded content.
     */
    fun deliver(senderId: String, targetId: String, conversationType: String, objectName: String, json: String) {
        io.rong.imlib.ImStore.deliver(senderId, targetId, conversationType, objectName, json)
    }
}
