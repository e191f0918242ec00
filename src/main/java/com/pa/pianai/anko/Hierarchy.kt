/*
 * Function form for setting a placeholder by drawable resource id.
 */
package com.pa.pianai.anko

import com.facebook.drawee.generic.GenericDraweeHierarchy

fun GenericDraweeHierarchy.setPlaceholderImageResource(resId: Int) = setPlaceholderImage(resId)
