/*
 * Builds the VIP charge alert. Invoking it with an AlertBuilder installs the custom layout, and
 * that layout wires its two buttons to the inner click handlers. Both handlers cancel the dialog
 * held in the shared ObjectRef and clear that reference. The charge handler then starts
 * ChargeActivity with index 1.
 */
package com.pa.pianai.ui

import android.content.DialogInterface
import com.pa.pianai.app.activity.ChargeActivity
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.customView
import org.jetbrains.anko.startActivity

class RecentFragmentUIAlertChargeVipDialog(val context: AnkoContext<*>, val dialog: Ref.ObjectRef<DialogInterface?>) : (AlertBuilder<out DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.customView(RecentFragmentUIAlertChargeVipDialogLayout(this))
    }

    inner class VipDialogRefuseClick : (Any) -> Unit {
        override fun invoke(unit: Any) {
            dialog.element?.cancel()
            // Clearing the reference makes a later click's cancel call do nothing.
            dialog.element = null
        }
    }

    inner class VipDialogChargeClick : (Any) -> Unit {
        override fun invoke(unit: Any) {
            // The dialog is closed before the charge screen opens.
            dialog.element?.cancel()
            dialog.element = null
            //跳转充值界面
            context.ctx.startActivity<ChargeActivity>("index" to 1)
        }
    }
}
