/*
 * Shows a one-entry delete menu for a moment, only when the signed-in user wrote it; choosing the
 * entry passes the moment to the UI's deleteMoment.
 */
package com.pa.pianai.ui

import com.pa.pianai.app.fragment.PersonalMomentFragment
import com.pa.pianai.model.bean.Moment
import com.pa.pianai.utils.AppUtils
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.selector

class MomentMenuAction(private val ankoContext: AnkoContext<*>,
                       private val ui: PersonalMomentFragmentUI) : (Moment) -> Unit {
    override fun invoke(it: Moment) {
        val id = AppUtils.me?.id
        // Only the author of the moment may delete it
        if (id != null && id == it.user.id) {
            ankoContext
                    .ctx.selector("", listOf("删除")) { _, i ->
                        when (i) {
                            0 -> {
                                // Casts the Anko owner, so this action must be built in a
                                // PersonalMomentFragment context or the cast throws.
                                ui.deleteMoment(ankoContext.owner as PersonalMomentFragment, it)
                            }
                        }
                    }
        }
    }
}
