// Stand-in for the IM kit (RongCloud-style IMKit 2.x API; not served by any registry): input bar styles.
package io.rong.imkit

class InputBar {
    enum class Style(val hasExtension: Boolean) {
        /** Text input only. */
        STYLE_CONTAINER(false),
        /** Text input plus the "+" button that opens the extension (here: send an image). */
        STYLE_SWITCH_CONTAINER_EXTENSION(true)
    }
}
