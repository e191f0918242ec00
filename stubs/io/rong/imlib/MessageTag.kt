// Stand-in for the IM lib (RongCloud-style IMLib 2.x API; not served by any registry): the message type tag.
package io.rong.imlib

/** [value] is the object name ("RC:TxtMsg"); [flag]: 0 none, 1 persisted, 3 persisted and counted as unread. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class MessageTag(val value: String, val flag: Int = 3) {
    companion object {
        const val NONE = 0
        const val ISPERSISTED = 1
        const val ISCOUNTED = 3
    }
}
