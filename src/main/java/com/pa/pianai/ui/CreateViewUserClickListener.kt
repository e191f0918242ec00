/*
 * Opens PersonalActivity for a clicked user, passing the user's id under "id"; a user with a null
 * id opens nothing.
 */
package com.pa.pianai.ui

import com.pa.pianai.app.activity.PersonalActivity
import com.pa.pianai.model.bean.User
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.startActivity

internal class CreateViewUserClickListener(
    private val context: AnkoContext<*>,
    private val fragment: PrivateFragmentUI,
    private val uiContext: AnkoContext<*>
) : (User) -> Unit {
    override fun invoke(it: User) {
        it.id?.let {
            context.ctx.startActivity<PersonalActivity>("id" to it)
        }
    }
}
