/*
 * A (name, view) handler that performs no action when invoked.
 */
package com.pa.pianai.ui

import android.view.View

object ItemFieldEmptyHandler : Function2<String, View, Unit> {
    override fun invoke(name: String, view: View) {

    }

}
