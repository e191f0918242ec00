package com.pa.pianai.ui

import com.pa.pianai.app.fragment.PersonalMomentFragment
import com.pa.pianai.model.bean.Moment
import com.pa.pianai.model.enum_.Gender
import com.pa.pianai.utils.AppUtils
import org.jetbrains.anko.AnkoContext

class BuyMomentAction(
        private val ui: AnkoContext<*>,
        private val v: PersonalMomentFragmentUI,
        private val uiContext: AnkoContext<PersonalMomentFragment>
) : Function1<Moment, Unit> {

    override fun invoke(moment: Moment) {
        // With no current user, both values are 0, needPay stays true and the lollipop dialog is
        // shown.
        val vipState = AppUtils.me?.vipState ?: 0
        val lollipop = AppUtils.me?.lollipop ?: 0
        var needPay = true
        AppUtils.me?.let {
            needPay = when (it.gender) {
                Gender.Male -> {
                    // Males pay when short of lollipops and vipState is under 2. For example,
                    // cost 5 with lollipop 0 and vipState 2 is free.
                    lollipop < moment.cost && vipState < 2
                }
                Gender.Female -> {
                    // Females pay until authState reaches 2.
                    it.authState < 2
                }
            }
            // The author's own moment, or one already bought, is always accessible
            if (it.id == moment.user.id || moment.isOwn)
                needPay = false
        }
        if (needPay) {
            if (AppUtils.me?.gender == Gender.Female) {
                v.run { ui.alertAuthDialog() }
            } else {
                v.run { ui.alertChargeLollipopDialog() }
            }
        } else {
            v._onBuy?.invoke(moment)
        }
    }

}
