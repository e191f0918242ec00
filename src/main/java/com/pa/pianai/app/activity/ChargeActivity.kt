/*
 * Runs the charge screen: ChargeActivityUI lays out two tabs and opens the one named by the
 * "index" extra, and public methods start payment requests through Http.service. Each request
 * sends the stored token's authorization, runs on the IO scheduler and handles its single result
 * on the main thread behind a progress dialog that cannot be cancelled. lftPay opens
 * WapPayActivity for a result, and onActivityResult reads the outcome from the returned extras. On
 * success fetchMineInfo reloads the user into AppUtils.me and closes the screen; if that reload
 * fails, a dialog offers to retry or close.
 */
package com.pa.pianai.app.activity

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.widget.Toast

import com.pa.pianai.app.fragment.ChargeLollipopFragment
import com.pa.pianai.app.fragment.ChargeVipFragment
import com.pa.pianai.http.Http
import com.pa.pianai.ui.ChargeActivityUI
import com.pa.pianai.utils.AppUtils
import com.pa.pianai.utils.Constants

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.lang.ref.WeakReference

import org.jetbrains.anko.alert
import org.jetbrains.anko.error
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.setContentView
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

class ChargeActivity : BaseActivity(), AnkoLogger {

    /**
     * The two request codes must differ so onActivityResult can tell which launched activity is
     * answering.
     */
    private val ALIWAP_REQUEST_CODE = 5
    private val MUSTPAY_REQUEST_CODE = 7

    /**
     * Each tab title is paired with a factory instead of an instance, so a new fragment is built
     * every time its lambda is invoked.
     */
    val pagerList = listOf<Pair<String, () -> Fragment>>(
            "充值棒棒糖" to { ChargeLollipopFragment() },
            "充值VIP" to { ChargeVipFragment() }
    )

    private val ui by lazy { ChargeActivityUI() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui.setContentView(this)
        // If the caller passes no "index", the first tab (0) opens.
        val index = intent.getIntExtra("index", 0)
        ui.setPage(index)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The "result" extra is read with a default of -1. 0 means success and triggers a refresh,
        // 1 means cancelled, and any other value, including a missing extra, counts as failure.
        if (requestCode == ALIWAP_REQUEST_CODE) {
            if (data != null) {
                when (data.getIntExtra("result", -1)) {
                    0 -> {
                        fetchMineInfo()
                    }
                    1 -> {
                        Toast.makeText(this, "支付取消", Toast.LENGTH_SHORT).show()
                    }
                    else -> {
                        Toast.makeText(this, "支付失败", Toast.LENGTH_SHORT).show()
                    }
                }
            } else {
                // If the launched activity finishes without setting result data, no Intent comes
                // back, and that case is reported as a cancellation.
                Toast.makeText(this, "支付取消", Toast.LENGTH_SHORT).show()
            }
        } else if (requestCode == MUSTPAY_REQUEST_CODE) {
            // Only RESULT_OK with data is handled; any other outcome shows nothing. Because
            // "resultCode" defaults to 1, a missing value falls into the non-success branch.
            if (resultCode == RESULT_OK && data != null) {
                val payCode = data.getIntExtra("resultCode", 1)
                val payMsg = data.getStringExtra("resultData")
                error("payCode: $payCode, payMsg: $payMsg")
                if (payCode == 0) {
                    Toast.makeText(this, "支付成功", Toast.LENGTH_SHORT).show()
                    fetchMineInfo()
                } else {
                    // A failure is sorted by its message text. For example, "user cancel  " ends
                    // with "cancel" once trailing whitespace is trimmed, so it shows the cancelled
                    // toast, while any other text shows the failure toast.
                    if (payMsg!!.trimEnd().endsWith("cancel")) {
                        Toast.makeText(this, "支付取消", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this, "支付失败", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    /**
     * Lets code outside the UI object switch the visible tab.
     */
    fun setPage(index: Int) {
        ui.setPage(index)
    }

    /**
     * The dialog blocks the screen until the response arrives. Only a WeakReference to it is
     * captured, so if the dialog has already been collected, the cancel call is skipped.
     */
    fun prePay(index: Int) {
        val progress = indeterminateProgressDialog("获取支付信息..") { setCancelable(false) }
        val progressRef = WeakReference(progress)
        Http.service.prePay(AppUtils.token!!.authorization, Constants.CHANNEL)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { resp, e ->
                    progressRef.get()?.cancel()
                    // In this two-argument callback, resp is unusable when e is set, so the method
                    // returns before reading it.
                    if (e != null) {
                        error("支付失败: $e")
                        Toast.makeText(this, "支付失败", Toast.LENGTH_SHORT).show()
                        return@subscribe
                    }
                    // When payment is enabled, PayActivity receives the chosen index together with
                    // the server's charged list, pay info and channel lists as extras.
                    if (resp.payEnabled) {
                        startActivity<PayActivity>(
                                "pay_index" to index,
                                "charged_list" to resp.chargedList,
                                "pay_info_list" to resp.payInfo,
                                "pay_channel_list" to resp.payChannels
                        )
                    } else {
                        Toast.makeText(this, "服务器异常,暂时无法进行支付", Toast.LENGTH_SHORT).show()
                        error("无法支付, $resp")
                    }
                }
    }

    /**
     * This request accepts only status "0" and also needs a payUrl. The page is opened for a
     * result under ALIWAP_REQUEST_CODE, so its outcome comes back through onActivityResult.
     */
    fun lftPay(index: Int) {
        val progress = indeterminateProgressDialog("正在支付..") { setCancelable(false) }
        val progressRef = WeakReference(progress)
        Http.service.lftPay(AppUtils.token!!.authorization, index, Constants.PAY_EXTRA)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe { resp, e ->
                    progressRef.get()?.cancel()
                    if (e != null) {
                        error("支付失败: $e")
                        Toast.makeText(this, "支付失败", Toast.LENGTH_SHORT).show()
                        return@subscribe
                    }
                    if (resp.status != "0") {
                        Toast.makeText(this, "支付失败", Toast.LENGTH_SHORT).show()
                        error("支付请求失败, $resp")
                        return@subscribe
                    }
                    val payUrl = resp.payUrl
                    if (null == payUrl) {
                        Toast.makeText(this, "支付失败", Toast.LENGTH_SHORT).show()
                        error("返回结果异常, $resp")
                        return@subscribe
                    }
                    when (index) {
                        1001,
                        1002,
                        1003 -> {
                            startActivityForResult<WapPayActivity>(ALIWAP_REQUEST_CODE, "url" to payUrl)
                        }
                        else -> {
                            startActivityForResult<WapPayActivity>(ALIWAP_REQUEST_CODE, "url" to payUrl)
                        }
                    }
                }
    }

    fun mustPay(index: Int) {
        val progress = indeterminateProgressDialog("正在支付..") { setCancelable(false) }
        val progressRef = WeakReference(progress)
        Http.service.mustPay(AppUtils.token!!.authorization, index, Constants.PAY_EXTRA)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe { resp, e ->
                    progressRef.get()?.cancel()
                    if (e != null) {
                        error("支付失败: $e")
                        Toast.makeText(this, "支付失败", Toast.LENGTH_SHORT).show()
                        return@subscribe
                    }
                    // Unlike lftPay, this response counts as accepted only when its status is "1".
                    if (resp.status != "1") {
                        Toast.makeText(this, "支付失败", Toast.LENGTH_SHORT).show()
                        error("支付请求失败, $resp")
                        return@subscribe
                    }
                    // A response without info or without prepay_id is treated as malformed, so it
                    // shows the failure toast.
                    val prepayId = resp.info?.prepay_id
                    if (prepayId == null) {
                        Toast.makeText(this, "支付失败", Toast.LENGTH_SHORT).show()
                        error("返回结果异常, $resp")
                        return@subscribe
                    }
                    when (index) {
                        1001,
                        1002,
                        1003 -> {

                        }
                    }
                }
    }

    /**
     * After a successful payment this reloads the current user. The activity finishes only when
     * the reload succeeds; on an error it keeps the screen open and shows the retry dialog.
     */
    internal fun fetchMineInfo() {
        val progress = indeterminateProgressDialog("同步支付信息..") { setCancelable(false) }
        val progressRef = WeakReference(progress)
        Http.service.me(AppUtils.token!!.authorization, Constants.CHANNEL)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe { user, e ->
                    progressRef.get()?.cancel()
                    if (e != null) {
                        error("同步信息异常, $e")
                        showFailedDialog()
                        return@subscribe
                    }
                    // The new user is stored before finish() so that later screens reading
                    // AppUtils.me see the data from after the payment.
                    AppUtils.me = user
                    finish()
                }
    }

    /**
     * Retry calls fetchMineInfo again, which shows its own progress dialog, and cancel closes the
     * activity. Every failure therefore ends in either another attempt or a finished screen.
     */
    private fun showFailedDialog() {
        alert {
            title = "同步用户信息失败"
            message = "同步用户信息失败,请重试.\n如果购买商品没有及时到账,请后台关闭应用后再次打开,如若不行请联系客服."
            positiveButton("重试") { fetchMineInfo() }
            negativeButton(android.R.string.cancel) { finish() }
        }.show()
    }
}
