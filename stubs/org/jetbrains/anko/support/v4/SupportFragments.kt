// Stand-in for Anko support-v4 (not served by any registry): support Fragment helpers (0.10.x API),
// each forwarding to the fragment's activity.
@file:Suppress("DEPRECATION")

package org.jetbrains.anko.support.v4

import android.app.Activity
import android.app.ProgressDialog
import android.support.v4.app.Fragment
import android.widget.Toast
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.toast

fun Fragment.toast(message: CharSequence): Toast = activity!!.toast(message)

inline fun <reified T : Activity> Fragment.startActivity(vararg params: Pair<String, Any?>) =
        AnkoInternals.internalStartActivity(activity!!, T::class.java, params)

/** Sets the fragment's arguments from the pairs (same value types as intent extras) and returns it. */
fun <T : Fragment> T.withArguments(vararg params: Pair<String, Any?>): T {
    arguments = AnkoInternals.bundleOf(params)
    return this
}

fun Fragment.indeterminateProgressDialog(message: CharSequence? = null, title: CharSequence? = null,
                                         init: (ProgressDialog.() -> Unit)? = null): ProgressDialog =
        activity!!.indeterminateProgressDialog(message, title, init)
