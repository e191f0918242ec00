/*
 * Runs a red-envelope grabbing screen. On creation it builds the UI and loads envelope info from
 * the HTTP service, doing the request on an IO thread and handling the result on the main thread.
 * The loaded info fills recordList and sets the UI's total amount. grabRedEnvelope sends a grab
 * request and passes the response to the caller's callback. Progress is shown before each request.
 */
package com.pa.pianai.app.activity

import android.os.Bundle

import com.pa.pianai.http.Http
import com.pa.pianai.model.bean.GrabRedEnvelopeResp
import com.pa.pianai.model.bean.OtherRedEnvelopeRecord
import com.pa.pianai.ui.GrabRedEnvelopeActivityUI
import com.pa.pianai.utils.AppUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.delay

import java.util.concurrent.TimeUnit

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error
import org.jetbrains.anko.setContentView
import org.jetbrains.anko.toast

class GrabRedEnvelopeActivity : BaseActivity(), AnkoLogger {

    private val _ui by lazy {
        GrabRedEnvelopeActivityUI()
    }

    /**
     * Rebuilt on each info load: it is cleared first, so a repeated load never duplicates records,
     * and a null or empty list leaves it empty.
     */
    val recordList = ArrayList<OtherRedEnvelopeRecord>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _ui.setContentView(this)

        init()
    }

    override fun onDestroy() {
        _ui.isTweening = false
        super.onDestroy()
    }

    private fun init() {
        _ui.showProgress()

        // The token is force-unwrapped, so a null token throws here before any request is made.
        Http.service.redEnvelopeInfo(AppUtils.token!!.authorization, true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { info, e ->
                    if (e != null) {
                        // Show the error briefly, then close the screen
                        async(UI) {
                            toast("获取红包信息异常")
                            delay(1, TimeUnit.SECONDS)
                            finish()
                        }
                        error("获取红包信息异常: $e")
                        return@subscribe
                    }
                    // Progress is hidden only on success; on error the screen closes instead.
                    _ui.hideProgress()

                    recordList.clear()
                    info.otherRecords?.let {
                        if (!it.isEmpty()) {
                            recordList.addAll(it)
                        }
                    }

                    _ui.totalAmount = info.totalAmount
                }
    }

    /**
     * index is not passed to the request; the callback runs only on success, after progress is
     * hidden.
     */
    fun grabRedEnvelope(index: Int, callback: (GrabRedEnvelopeResp) -> Unit) {
        _ui.showProgress()

        Http.service.grabRedEnvelope(AppUtils.token!!.authorization)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { info, e ->
                    _ui.hideProgress()
                    // A failure shows a toast and logs, then skips the callback, so the caller
                    // hears nothing back.
                    if (e != null) {
                        toast("抢红包失败")
                        error("抢红包失败: $e")
                        return@subscribe
                    }
                    callback(info)
                }
    }
}
