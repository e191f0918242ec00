/*
 * Opens CommentActivity from the Anko context for a given moment, passing the moment's id under
 * the "id" intent extra.
 */
package com.pa.pianai.ui

import com.pa.pianai.app.activity.CommentActivity
import com.pa.pianai.model.bean.Moment
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.startActivity

class MomentCommentAction(private val ankoContext: AnkoContext<*>,
                          private val ui: PersonalMomentFragmentUI) : (Moment) -> Unit {
    override fun invoke(it: Moment) {
        ankoContext.ctx.startActivity<CommentActivity>(
                "id" to it.id
        )
    }
}
