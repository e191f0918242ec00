/*
 * Moment click handler whose invocation has no effect at all.
 */
package com.pa.pianai.ui

internal object DefaultMomentClickAction : () -> Unit {

    override fun invoke() {
        //no-op
    }
}
