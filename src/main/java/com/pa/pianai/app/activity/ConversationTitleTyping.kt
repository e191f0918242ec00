package com.pa.pianai.app.activity

import com.pa.pianai.utils.AppUtils
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.UserInfo
import kotlinx.coroutines.experimental.delay
import java.util.Random
import java.util.concurrent.TimeUnit

// While the current user is not a VIP, keeps cycling the title between the target's name and a typing indicator
public suspend fun ConversationActivity.showTitleTyping(info: UserInfo, type: Conversation.ConversationType) {
    while (true) {
        val user = AppUtils.me ?: return
        if (user.vipState != 0) return
        _ui.title = info.name
        delay((3000 + Random().nextInt(3000)).toLong(), TimeUnit.MILLISECONDS)
        for (i in 0..Random().nextInt(20)) {
            when (i % 4) {
                0 -> {
                    _ui.title = "正在输入"
                    delay(800, TimeUnit.MILLISECONDS)
                }
                1 -> {
                    _ui.title = "正在输入."
                    delay(800, TimeUnit.MILLISECONDS)
                }
                2 -> {
                    _ui.title = "正在输入.."
                    delay(800, TimeUnit.MILLISECONDS)
                }
                3 -> {
                    _ui.title = "正在输入..."
                    delay(800, TimeUnit.MILLISECONDS)
                }
            }
        }
    }
}
