/*
 * Opens PersonalActivity for the user it is invoked with, passing the user's id as the "id" extra.
 * A user whose id is null opens nothing.
 */
package com.pa.pianai.ui

import com.pa.pianai.app.fragment.PersonalMomentFragment
import com.pa.pianai.app.activity.PersonalActivity
import com.pa.pianai.model.bean.User
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.startActivity

class OpenUserProfileAction(
        private val ankoContext: AnkoContext<*>,
        private val ui: PersonalMomentFragmentUI,
        private val uiContext: AnkoContext<PersonalMomentFragment>
) : Function1<User, Unit> {

    override fun invoke(user: User) {
        user.id?.let {
            ankoContext.ctx.startActivity<PersonalActivity>("id" to it)
        }
    }

}
