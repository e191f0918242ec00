/*
 * Bottom bar click handler that does nothing with any name.
 */
package com.pa.pianai.ui

internal object DefaultBottomBarClickAction : (String) -> Unit {

    override fun invoke(name: String) {
    }
}
