/*
 * Opens PersonalActivity for a tapped user and passes the user's id under the key "id". A user
 * with a null id is ignored.
 */
package com.pa.pianai.ui

import android.support.v4.app.Fragment
import com.pa.pianai.app.activity.PersonalActivity
import com.pa.pianai.model.bean.User
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.startActivity

//点击列表上的用户，进入对方个人中心
class RecentFragmentUICreateViewUserClick(
        val context: AnkoContext<Fragment>,
        val owner: RecentFragmentUI,
        val uiContext: AnkoContext<Fragment>
) : (User) -> Unit {
    override fun invoke(it: User) {
        it.id?.let {
            context.ctx.startActivity<PersonalActivity>("id" to it)
        }
    }
}
