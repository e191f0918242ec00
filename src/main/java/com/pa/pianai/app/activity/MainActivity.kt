/*
 * Main screen: a fragment tab host with four tabs (online, message, moment, mine). Each tab pairs
 * a tag, an off/on icon pair, a label and its fragment class. The launching intent picks the
 * starting tab. It can also ask for the recommend overlay, which loads users from the server and
 * lets the user greet all of them with one tap.
 */
package com.pa.pianai.app.activity

import android.os.Bundle
import com.pa.pianai.R
import com.pa.pianai.app.fragment.MessageFragment
import com.pa.pianai.app.fragment.MineFragment
import com.pa.pianai.app.fragment.MomentFragment
import com.pa.pianai.app.fragment.OnlineFragment
import com.pa.pianai.http.Http
import com.pa.pianai.model.bean.Hi
import com.pa.pianai.model.bean.Tab
import com.pa.pianai.ui.MainActivityUI
import com.pa.pianai.utils.AppUtils
import com.pa.pianai.utils.Constants
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.jetbrains.anko.error
import org.jetbrains.anko.setContentView

class MainActivity : BaseActivity() {
    private val _ui by lazy { MainActivityUI() }

    private val _tabs = listOf(
            Tab("online", R.mipmap.ic_tab_online to R.mipmap.ic_tab_online_on, "在线", OnlineFragment::class.java),
            Tab("message", R.mipmap.ic_tab_message to R.mipmap.ic_tab_message_on, "消息", MessageFragment::class.java),
            Tab("moment", R.mipmap.ic_tab_moment to R.mipmap.ic_tab_moment_on, "动态", MomentFragment::class.java),
            Tab("mine", R.mipmap.ic_tab_mine to R.mipmap.ic_tab_mine_on, "我的", MineFragment::class.java)
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _ui.setContentView(this)
        _ui.tabHost.setup(this, supportFragmentManager, R.id.tab_content)
        _tabs.forEach { _ui.tabHost.addTab(_ui.tabHost.newTabSpec(it.tag).setIndicator(_ui.tabSpec(it)), it.clazz, null) }
        // This is an index into _tabs, so 0 is online and 3 is mine. A missing extra opens the
        // first tab.
        _ui.tabHost.currentTab = intent.getIntExtra("tab_index", 0)
        if (intent.getBooleanExtra("show_recommend", false)) {
            showRecommend()
        }
    }

    /** The recommend overlay: a few users to greet at once. */
    private fun showRecommend() {
        // With no saved token, the overlay is skipped silently.
        val token = AppUtils.token ?: return
        Http.service.recommend(token.authorization)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { users, e ->
                    if (e != null) {
                        error(e.toString())
                        return@subscribe
                    }
                    // The greet action is wired only after the users have loaded. If there are
                    // fewer than six users, take sends all of them. The greet result is handled
                    // off the main thread and only logged.
                    _ui.hiAllListener = {
                        _ui.hideRecommendDialog()
                        Http.service.hi(token.authorization, Constants.CHANNEL, Hi(users.take(6).map { it.id.toString() }))  // the six the overlay shows
                                .subscribeOn(Schedulers.io())
                                .subscribe { _, err -> err?.let { error(it.toString()) } }
                    }
                    _ui.showRecommendDialog(users)
                }
    }
}
