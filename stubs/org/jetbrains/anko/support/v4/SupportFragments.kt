// Stand-in for Anko support-v4 (not served by any registry): support Fragment helpers (0.10.x API),
// each forwarding to the fragment's activity.
@file:Suppress("DEPRECATION")

package org.jetbrains.anko.support.v4

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.support.v4.app.Fragment
import android.widget.Toast
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.alert
import org.jetbrains.anko.dip
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.longToast
import org.jetbrains.anko.progressDialog
import org.jetbrains.anko.selector
import org.jetbrains.anko.sp
import org.jetbrains.anko.toast

val Fragment.ctx: Context
    get() = activity!!

val Fragment.act: Activity
    get() = activity!!

fun Fragment.dip(value: Int): Int = ctx.dip(value)
fun Fragment.dip(value: Float): Int = ctx.dip(value)
fun Fragment.sp(value: Int): Int = ctx.sp(value)

fun Fragment.toast(message: CharSequence): Toast = ctx.toast(message)
fun Fragment.toast(message: Int): Toast = ctx.toast(message)
fun Fragment.longToast(message: CharSequence): Toast = ctx.longToast(message)
fun Fragment.longToast(message: Int): Toast = ctx.longToast(message)

inline fun <reified T : Activity> Fragment.startActivity(vararg params: Pair<String, Any?>) =
        AnkoInternals.internalStartActivity(activity!!, T::class.java, params)

inline fun <reified T : Activity> Fragment.startActivityForResult(requestCode: Int, vararg params: Pair<String, Any?>) =
        startActivityForResult(AnkoInternals.createIntent(activity!!, T::class.java, params), requestCode)

inline fun <reified T : Any> Fragment.intentFor(vararg params: Pair<String, Any?>): Intent =
        AnkoInternals.createIntent(activity!!, T::class.java, params)

/** Sets the fragment's arguments from the pairs (same value types as intent extras) and returns it. */
fun <T : Fragment> T.withArguments(vararg params: Pair<String, Any?>): T {
    arguments = AnkoInternals.bundleOf(params)
    return this
}

fun Fragment.alert(init: AlertBuilder<DialogInterface>.() -> Unit): AlertBuilder<DialogInterface> = ctx.alert(init)

fun Fragment.alert(message: CharSequence, title: CharSequence? = null,
                   init: (AlertBuilder<DialogInterface>.() -> Unit)? = null): AlertBuilder<DialogInterface> =
        ctx.alert(message, title, init)

fun Fragment.selector(title: CharSequence? = null, items: List<CharSequence>,
                      onClick: (DialogInterface, Int) -> Unit) = ctx.selector(title, items, onClick)

fun Fragment.progressDialog(message: CharSequence? = null, title: CharSequence? = null,
                            init: (ProgressDialog.() -> Unit)? = null): ProgressDialog =
        ctx.progressDialog(message, title, init)

fun Fragment.indeterminateProgressDialog(message: CharSequence? = null, title: CharSequence? = null,
                                         init: (ProgressDialog.() -> Unit)? = null): ProgressDialog =
        ctx.indeterminateProgressDialog(message, title, init)
