/*
 * Handles a buy tap on a moment by either showing a prompt dialog or passing the moment to
 * fragment._onBuy.
 */
package com.pa.pianai.ui

import com.pa.pianai.model.bean.Moment
import com.pa.pianai.model.enum_.Gender
import com.pa.pianai.utils.AppUtils
import org.jetbrains.anko.AnkoContext

internal class CreateViewMomentBuyListener(
    private val context: AnkoContext<*>,
    private val fragment: PrivateFragmentUI,
    private val uiContext: AnkoContext<*>
) : (Moment) -> Unit {
    override fun invoke(moment: Moment) {
        val buyable =
            AppUtils.me?.let {
                val pay = when (it.gender) {
                    // Example: lollipop 5, cost 10, vipState 0 gives true; vipState 2 or more, or
                    // lollipop at least the cost, gives false.
                    Gender.Male -> it.lollipop < moment.cost && it.vipState < 2
                    Gender.Female -> it.authState < 2
                }
                pay.and(it.id != moment.user.id).and(!moment.isOwn)
            } ?: true
        if (buyable) {
            if (AppUtils.me?.gender == Gender.Female)
                fragment.run { context.alertAuthDialog() }//认证提示
            else
                fragment.run { context.alertChargeLollipopDialog() }//充值提示
        } else {
            fragment._onBuy?.invoke(moment)
        }
    }
}
