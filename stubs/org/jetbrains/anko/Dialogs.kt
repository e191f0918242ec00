// Stand-in for Anko (not served by any registry): AlertBuilder and dialog / toast helpers (0.10.x API),
// built on android.app.AlertDialog.Builder and android.app.ProgressDialog.
@file:Suppress("DEPRECATION")

package org.jetbrains.anko

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.view.ViewManager
import android.widget.Toast
import org.jetbrains.anko.internals.AnkoInternals

/**
 * This stub's builder has only title, message, custom view, positive and negative buttons, a plain
 * item list and show(); Anko's AlertBuilder also has icons, neutral buttons, a cancellable flag,
 * cancel and key listeners, typed item lists and build().
 */
interface AlertBuilder<out D : DialogInterface> {
    val ctx: Context

    var title: CharSequence
        @Deprecated(AnkoInternals.NO_GETTER, level = DeprecationLevel.ERROR) get
    var message: CharSequence
        @Deprecated(AnkoInternals.NO_GETTER, level = DeprecationLevel.ERROR) get
    var customView: View
        @Deprecated(AnkoInternals.NO_GETTER, level = DeprecationLevel.ERROR) get

    fun positiveButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit)
    fun positiveButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit)
    fun negativeButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit)
    fun negativeButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit)

    fun items(items: List<CharSequence>, onItemSelected: (dialog: DialogInterface, index: Int) -> Unit)

    fun show(): D
}

/** The AlertBuilder the alert {} / selector helpers use: an android.app.AlertDialog.Builder underneath. */
class AndroidAlertBuilder(override val ctx: Context) : AlertBuilder<AlertDialog> {
    private val builder = AlertDialog.Builder(ctx)

    override var title: CharSequence
        @Deprecated(AnkoInternals.NO_GETTER, level = DeprecationLevel.ERROR) get() = AnkoInternals.noGetter()
        set(value) {
            builder.setTitle(value)
        }

    override var message: CharSequence
        @Deprecated(AnkoInternals.NO_GETTER, level = DeprecationLevel.ERROR) get() = AnkoInternals.noGetter()
        set(value) {
            builder.setMessage(value)
        }

    override var customView: View
        @Deprecated(AnkoInternals.NO_GETTER, level = DeprecationLevel.ERROR) get() = AnkoInternals.noGetter()
        set(value) {
            builder.setView(value)
        }

    override fun positiveButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    override fun positiveButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonTextResource) { dialog, _ -> onClicked(dialog) }
    }

    override fun negativeButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNegativeButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    override fun negativeButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNegativeButton(buttonTextResource) { dialog, _ -> onClicked(dialog) }
    }

    override fun items(items: List<CharSequence>, onItemSelected: (dialog: DialogInterface, index: Int) -> Unit) {
        builder.setItems(Array<CharSequence>(items.size) { i -> items[i] }) { dialog, which ->
            onItemSelected(dialog, which)
        }
    }

    override fun show(): AlertDialog = builder.show()
}

/** Builds the DSL's single root view (in an AnkoContext acting as its ViewManager) and uses it as the dialog body. */
inline fun AlertBuilder<*>.customView(dsl: ViewManager.() -> Unit) {
    customView = ctx.UI(dsl).view
}

fun AlertBuilder<*>.cancelButton(handler: (dialog: DialogInterface) -> Unit = {}) =
        negativeButton(android.R.string.cancel, handler)

fun Context.alert(init: AlertBuilder<DialogInterface>.() -> Unit): AlertBuilder<DialogInterface> =
        AndroidAlertBuilder(this).apply { init() }

fun Context.alert(message: CharSequence, title: CharSequence? = null,
                  init: (AlertBuilder<DialogInterface>.() -> Unit)? = null): AlertBuilder<DialogInterface> {
    return AndroidAlertBuilder(this).apply {
        if (title != null) {
            this.title = title
        }
        this.message = message
        if (init != null) init()
    }
}

fun AnkoContext<*>.alert(init: AlertBuilder<DialogInterface>.() -> Unit): AlertBuilder<DialogInterface> =
        ctx.alert(init)

fun AnkoContext<*>.alert(message: CharSequence, title: CharSequence? = null,
                         init: (AlertBuilder<DialogInterface>.() -> Unit)? = null): AlertBuilder<DialogInterface> =
        ctx.alert(message, title, init)

fun Context.selector(title: CharSequence? = null, items: List<CharSequence>,
                     onClick: (DialogInterface, Int) -> Unit) {
    with(AndroidAlertBuilder(this)) {
        if (title != null) {
            this.title = title
        }
        this.items(items, onClick)
        show()
    }
}

fun AnkoContext<*>.selector(title: CharSequence? = null, items: List<CharSequence>,
                            onClick: (DialogInterface, Int) -> Unit) = ctx.selector(title, items, onClick)

fun Context.progressDialog(message: CharSequence? = null, title: CharSequence? = null,
                           init: (ProgressDialog.() -> Unit)? = null): ProgressDialog =
        makeProgressDialog(this, false, message, title, init)

fun Context.indeterminateProgressDialog(message: CharSequence? = null, title: CharSequence? = null,
                                        init: (ProgressDialog.() -> Unit)? = null): ProgressDialog =
        makeProgressDialog(this, true, message, title, init)

fun AnkoContext<*>.progressDialog(message: CharSequence? = null, title: CharSequence? = null,
                                  init: (ProgressDialog.() -> Unit)? = null): ProgressDialog =
        ctx.progressDialog(message, title, init)

fun AnkoContext<*>.indeterminateProgressDialog(message: CharSequence? = null, title: CharSequence? = null,
                                               init: (ProgressDialog.() -> Unit)? = null): ProgressDialog =
        ctx.indeterminateProgressDialog(message, title, init)

private fun makeProgressDialog(ctx: Context, indeterminate: Boolean, message: CharSequence?, title: CharSequence?,
                               init: (ProgressDialog.() -> Unit)?): ProgressDialog =
        ProgressDialog(ctx).apply {
            isIndeterminate = indeterminate
            if (!indeterminate) setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            if (message != null) setMessage(message)
            if (title != null) setTitle(title)
            if (init != null) init()
            show()
        }

fun Context.toast(message: CharSequence): Toast = Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }

fun AnkoContext<*>.toast(message: CharSequence): Toast = ctx.toast(message)
