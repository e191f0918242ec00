/*
 * Handles Rong push notifications by sending a tapped notification to the main screen.
 */
package com.pa.pianai.im

import android.content.Context
import android.content.Intent

import com.pa.pianai.app.activity.MainActivity

import io.rong.push.notification.PushMessageReceiver
import io.rong.push.notification.PushNotificationMessage

import org.jetbrains.anko.intentFor

class NotificationReceiver : PushMessageReceiver() {

    override fun onNotificationMessageClicked(context: Context, message: PushNotificationMessage): Boolean {

        // Opens MainActivity with tab_index 1 as a fresh task, clearing any existing back stack.
        val intent = context.intentFor<MainActivity>("tab_index" to 1)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        context.startActivity(intent)

        // True marks the click as handled here.
        return true
    }

    override fun onNotificationMessageArrived(context: Context, message: PushNotificationMessage): Boolean {

        // False leaves arrived notifications to the base receiver's default handling.
        return false
    }

}
