/*
 * Base for the app's activities: it can set a translucent status bar, reports resume and pause to
 * the analytics agent, and listens on RxBus for CallEvent. A shared static field remembers the
 * last resumed instance. Every live instance subscribes, but only that one reacts, opening
 * CallActivity with the event's id and url when the user's vipState is below 1.
 */
package com.pa.pianai.app.activity

import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.WindowManager
import com.pa.pianai.rxbus.CallEvent
import com.pa.pianai.rxbus.RxBus
import com.pa.pianai.utils.AppUtils
import com.umeng.analytics.MobclickAgent
import io.reactivex.disposables.Disposable
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.startActivity

abstract class BaseActivity : AppCompatActivity(), AnkoLogger {
    companion object {
        private var _currentActivity: AppCompatActivity? = null
    }

    /**
     * Read once in onCreate, so a subclass must set it before calling super.onCreate.
     */
    protected var translucentStatus = true
    private var _rxSubscription: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && translucentStatus) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }

        // 来电事件处理
        _rxSubscription = RxBus.toObservable(CallEvent::class.java)
                .subscribe {
                    // Each live instance has its own subscription, so this check lets only one
                    // screen react per event, and none while CallActivity is current.
                    if (this == _currentActivity && _currentActivity?.javaClass != CallActivity::class.java) {
                        // A missing user counts as vipState 0.
                        if ((AppUtils.me?.vipState ?: 0) < 1) {
                            _currentActivity?.startActivity<CallActivity>(
                                    "id" to it.id,
                                    "url" to (it.url ?: "")
                            )
                        }
                    }
                }
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
        // Set only here, so while paused it still points to the last resumed activity.
        _currentActivity = this
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    override fun onDestroy() {
        super.onDestroy()

        if (_rxSubscription?.isDisposed == false) {
            // Disposing ends the bus subscription, so it no longer runs for this destroyed
            // activity or holds it.
            _rxSubscription?.dispose()
            _rxSubscription = null
        }
    }
}
