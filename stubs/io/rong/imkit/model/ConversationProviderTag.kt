// Stand-in for the IM kit (RongCloud-style IMKit 2.x API; not served by any registry): ties a conversation
// provider to a conversation type name ("private", "system").
package io.rong.imkit.model

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class ConversationProviderTag(val conversationType: String, val portraitPosition: Int = 1)
