// Stand-in for Anko (not served by any registry): the function form of buttonDrawableResource that the
// callers write (kept in its own file: same JVM signature as the property setter).
package org.jetbrains.anko

import android.widget.CompoundButton

fun CompoundButton.setButtonDrawableResource(resId: Int) {
    setButtonDrawable(resId)
}
