/*
 * Marks each system conversation's data as topped before the library's own binding runs, so it
 * stays pinned; null data is passed on unchanged.
 */
package com.pa.pianai.im

import android.view.View

import io.rong.imkit.model.ConversationProviderTag
import io.rong.imkit.model.UIConversation

@ConversationProviderTag(
    conversationType = "system",
    portraitPosition = 1
)
class SystemConversationProvider : io.rong.imkit.widget.provider.SystemConversationProvider() {
    override fun bindView(
            view: View?, position: Int, data: UIConversation?
    ) {
        data?.apply { isTop = true }
        super.bindView(view, position, data)
    }
}
