// Stand-in for the IM kit (RongCloud-style IMKit 2.x API; not served by any registry): ties a message provider
// to its content class and says how rows look.
package io.rong.imkit.model

import io.rong.imlib.model.MessageContent
import kotlin.reflect.KClass

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class ProviderTag(
        val messageContent: KClass<out MessageContent>,
        val showSummaryWithName: Boolean = true,
        val centerInHorizontal: Boolean = false,
        val showReadState: Boolean = false,
        val showPortrait: Boolean = true
)
