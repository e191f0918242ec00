// Stand-in for the IM kit (RongCloud-style IMKit 2.x API; not served by any registry): emoji text. The system
// font draws emoji itself, so ensure only wraps the text as a Spannable.
package io.rong.imkit.emoticon

import android.text.SpannableStringBuilder

object AndroidEmoji {
    @JvmStatic
    fun ensure(input: String?): CharSequence = SpannableStringBuilder(input ?: "")
}
