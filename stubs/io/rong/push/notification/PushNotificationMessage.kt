// Stand-in for the IM kit's push (RongCloud-style IMKit 2.x API; not served by any registry): what a push
// notification carries.
package io.rong.push.notification

import java.io.Serializable

class PushNotificationMessage(
        val conversationType: String,
        val targetId: String,
        val senderId: String,
        val objectName: String,
        val pushContent: String
) : Serializable {
    override fun toString() = "PushNotificationMessage($conversationType/$targetId from $senderId: $pushContent)"
}
