/*
 * Loads the signed-in user's red envelope info and shows its total amount. A progress view is
 * shown while the request runs on the IO scheduler, and the result is observed on the main thread.
 * On error, a toast is shown and the screen closes one second later. On success, the progress view
 * is hidden and totalAmount is set.
 */
package com.pa.pianai.app.activity

import android.os.Bundle
import com.pa.pianai.http.Http
import com.pa.pianai.ui.MyRedEnvelopeActivityUI
import com.pa.pianai.utils.AppUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.delay
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error
import org.jetbrains.anko.setContentView
import org.jetbrains.anko.toast

class MyRedEnvelopeActivity : BaseActivity(), AnkoLogger {
    private val _ui by lazy { MyRedEnvelopeActivityUI() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _ui.setContentView(this)
        init()
    }

    private fun init() {
        _ui.showProgress()
        // AppUtils.token must be set before this screen opens, because the !! throws when it is
        // null.
        Http.service.redEnvelopeInfo(AppUtils.token!!.authorization, false)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ info, e ->
                    if (e != null) {
                        // The one-second delay before finish leaves the toast on screen while the
                        // activity is still open; the progress view is not hidden on this path.
                        async(UI) {
                            toast("获取红包信息异常")
                            delay(1, TimeUnit.SECONDS)
                            finish()
                        }
                        error("获取红包信息异常: $e")
                    } else _ui.apply {
                        hideProgress()
                        totalAmount = info.totalAmount
                    }
                })
    }
}
