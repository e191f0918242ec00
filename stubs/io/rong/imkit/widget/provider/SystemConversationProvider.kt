// Stand-in for the IM kit (RongCloud-style IMKit 2.x API; not served by any registry): the system conversation's
// row, drawn like a private one.
package io.rong.imkit.widget.provider

import io.rong.imkit.model.ConversationProviderTag

@ConversationProviderTag(conversationType = "system", portraitPosition = 1)
open class SystemConversationProvider : PrivateConversationProvider()
