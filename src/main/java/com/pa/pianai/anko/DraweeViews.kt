/*
 * Anko-style write-only properties for Fresco. Assigning imageURI calls setImageURI, and assigning
 * placeholderImageResource calls setPlaceholderImage. Reading either one is a compile error.
 */
package com.pa.pianai.anko

import android.net.Uri
import com.facebook.drawee.generic.GenericDraweeHierarchy
import com.facebook.drawee.view.SimpleDraweeView
import org.jetbrains.anko.internals.AnkoInternals

var SimpleDraweeView.imageURI: Uri?
    @Deprecated("Property does not have a getter", level = DeprecationLevel.ERROR)
    get() = AnkoInternals.noGetter()
    set(value) = setImageURI(value)

var GenericDraweeHierarchy.placeholderImageResource: Int
    @Deprecated("Property does not have a getter", level = DeprecationLevel.ERROR)
    get() = AnkoInternals.noGetter()
    set(value) = setPlaceholderImage(value)
