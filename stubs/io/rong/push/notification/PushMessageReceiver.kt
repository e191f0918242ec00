// Stand-in for the IM kit's push (RongCloud-style IMKit 2.x API; not served by any registry). A message for the
// user who disconnected (without logout) from this process is broadcast to the app as ACTION_ARRIVED; when the
// app's receiver returns false the kit posts a notification, whose tap comes back as ACTION_CLICKED; when that
// returns false the kit opens the conversation.
package io.rong.push.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import io.rong.imkit.RongIM
import io.rong.imlib.model.Conversation
import java.util.Locale

abstract class PushMessageReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val message = intent.getSerializableExtra(EXTRA_MESSAGE) as? PushNotificationMessage ?: return
        when (intent.action) {
            ACTION_ARRIVED -> if (!onNotificationMessageArrived(context, message)) notify(context, message)
            ACTION_CLICKED -> if (!onNotificationMessageClicked(context, message)) {
                val type = Conversation.ConversationType.valueOf(message.conversationType.toUpperCase(Locale.US))
                RongIM.getInstance().startConversation(context, type, message.targetId, "")
            }
        }
    }

    /** Return true when the app showed the message itself (no notification then). */
    abstract fun onNotificationMessageArrived(context: Context, message: PushNotificationMessage): Boolean

    /** Return true when the app handled the tap (the conversation is not opened then). */
    abstract fun onNotificationMessageClicked(context: Context, message: PushNotificationMessage): Boolean

    private fun notify(context: Context, message: PushNotificationMessage) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= 26)
            manager.createNotificationChannel(NotificationChannel(CHANNEL, "消息", NotificationManager.IMPORTANCE_DEFAULT))
        val click = Intent(ACTION_CLICKED).setClass(context, javaClass).putExtra(EXTRA_MESSAGE, message)
        val id = (message.conversationType + message.targetId).hashCode()
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= 23) PendingIntent.FLAG_IMMUTABLE else 0)
        @Suppress("DEPRECATION")
        val builder = if (Build.VERSION.SDK_INT >= 26) android.app.Notification.Builder(context, CHANNEL)
        else android.app.Notification.Builder(context)
        val icon = context.applicationInfo.icon
        builder.setSmallIcon(if (icon != 0) icon else android.R.drawable.stat_notify_chat)
                .setContentTitle(context.applicationInfo.loadLabel(context.packageManager))
                .setContentText(message.pushContent)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getBroadcast(context, id, click, flags))
        manager.notify(id, builder.build())
    }

    companion object {
        const val ACTION_ARRIVED = "io.rong.push.intent.MESSAGE_ARRIVED"
        const val ACTION_CLICKED = "io.rong.push.intent.MESSAGE_CLICKED"
        const val EXTRA_MESSAGE = "message"
        private const val CHANNEL = "rc_notification"
    }
}
