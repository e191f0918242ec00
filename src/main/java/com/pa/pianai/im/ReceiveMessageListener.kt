/*
 * Turns incoming call messages into CallEvents on the RxBus.
 */
package com.pa.pianai.im

import com.pa.pianai.rxbus.CallEvent
import com.pa.pianai.rxbus.RxBus

import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Message

import java.util.Date

import kotlin.math.abs

import org.jetbrains.anko.AnkoLogger

class ReceiveMessageListener : RongIMClient.OnReceiveMessageListener, AnkoLogger {

    override fun onReceived(message: Message?, left: Int): Boolean {

        if (message?.content is CallMessage) {

            val callMsg = (message.content as CallMessage)

            // The window works in both directions: a message sent 90 s ago gives 90000 ms, which
            // is not under 60000, so no event is sent.
            if (abs(message.sentTime - Date().time) < 60 * 1000) { // 1min内的消息才发送事件
                RxBus.send(CallEvent(id = message.senderUserId, url = callMsg.url))
            }

            // Returns true for every CallMessage, even a stale one, and false for any other
            // content.
            return true
        }

        return false

    }


}
