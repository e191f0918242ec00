/*
 * Runs a purchase screen. It reads the product index and three string lists from the launching
 * intent, shows a price and title, and turns a payment option picked in the UI into a server order
 * through pay. The order response either loads a page in the UI, opens a browser, or goes to
 * handleUrl, which stores an app link in _payUri for jumpToPay to launch. When the user returns,
 * onResume checks the cached order number through checkOrderState, which offers to resume payment,
 * finishes, or calls fetchMineInfo to refresh the stored user and close. pay, checkOrderState and
 * dismissProgress share one progress dialog through _progressRef.
 */
package com.pa.pianai.app.activity

import android.app.Dialog
import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log

import com.pa.pianai.http.Http
import com.pa.pianai.ui.PayActivityUI
import com.pa.pianai.utils.AppUtils
import com.pa.pianai.utils.Constants

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.lang.ref.WeakReference

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.alert
import org.jetbrains.anko.browse
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.setContentView
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.toast

class PayActivity : BaseActivity(), AnkoLogger {
    /**
     * Request code for WapPayActivity launches, so onActivityResult handles only those results.
     */
    private val WAP_PAY_REQUEST_CODE = 5
    var chargedList = ArrayList<String>()
    var payChannelList = listOf<String>("", "", "", "")
    var payInfoList = listOf<String>("", "", "", "")

    /**
     * Stays -1 when the intent carries no "pay_index"; the else branches then apply, and the price
     * becomes 0.
     */
    private var _payIndex = -1
    /**
     * Stays empty unless the intent has "pay_for_id"; it is sent as the last argument of the order
     * request.
     */
    private var _payForId = ""
    /**
     * Set by handleUrl and read by jumpToPay, so the resume dialog can reopen the same target
     * later.
     */
    private var _payUri: Uri? = null
    /**
     * Set once an order response has both url and orderNo, and cleared only when openType is
     * unsupported; while it is set, each onResume checks the order.
     */
    private var _cachedOrderNo: String? = null
    /**
     * Held weakly so the dialog is not kept alive by this field; pay and checkOrderState reuse a
     * live dialog and only change its message.
     */
    private var _progressRef: WeakReference<ProgressDialog>? = null
    /**
     * Stops onResume from starting a second order-state request while one is still in flight.
     */
    private var _isChecking: Boolean = false

    private val _ui by lazy { PayActivityUI() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        _payIndex = intent.getIntExtra("pay_index", -1)
        // The !! throws if any of these three lists is missing from the intent, so callers must
        // supply all of them.
        chargedList = intent.getStringArrayListExtra("charged_list")!!
        payChannelList = intent.getStringArrayListExtra("pay_channel_list")!!
        payInfoList = intent.getStringArrayListExtra("pay_info_list")!!

        val title = when(_payIndex) {
            1001, 1011 -> ""
            1012 -> ""
            2001, 2011 -> ""
            2002, 2012 -> ""
            2003 -> ""
            2004 -> ""
            1002, 2013, 1013, 1003 -> ""
            else -> ""
        }
        // Passed to the UI with the title; for example, index 2011 gives 7800 and an unknown index
        // gives 0.
        val price = when(_payIndex) {
            1001, 1011 -> 6800
            2001, 2011 -> 7800
            2003 -> 19800
            2004 -> 49800
            2002, 2012 -> 10000
            2013, 1013, 1003 -> 29800
            1002, 1012 -> 10000
            else -> 0
        }

        if (intent.hasExtra("pay_for_id")) {
            _payForId = intent.getStringExtra("pay_for_id")!!
        }

        _ui.setContentView(this)
        _ui.apply(price, title)
        // The UI hands back the chosen label, which is mapped to a channel type; the order is
        // placed for the current _payIndex.
        _ui.onPay = {
            val type = when (it) {
                "" -> "wechat"
                "" -> "alipay"
                "" -> "qq"
                "" -> "unionpay"
                else -> ""
            }
            pay(_payIndex, type)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == WAP_PAY_REQUEST_CODE) {
            data?.run {
                // Result 0 refreshes the user and closes the screen; 1, any other value or a
                // missing data intent only shows a toast.
                when (getIntExtra("result", -1)) {
                    0 -> fetchMineInfo()
                    1 -> toast("")
                    else -> toast("")
                }
            } ?: toast("")
        }
    }

    override fun onResume() {
        super.onResume()
        _ui.startAutoScroll()
        // Returning from an external payment app lands here. The first onResume finds no cached
        // order, so no check runs.
        _cachedOrderNo?.let { if (!_isChecking) checkOrderState(it) }
    }

    override fun onPause() {
        super.onPause()
        _ui.stopAutoScroll()
    }

    /**
     * Asks for a payment page and opens it in WapPayActivity; an error, a status other than "0" or
     * a missing payUrl only logs and shows a toast.
     */
    private fun lftPayAlipay(index: Int) {
        val progress = indeterminateProgressDialog(""){setCancelable(false)}
        val progressRef = WeakReference(progress)
        Http.service.lftPay(AppUtils.token!!.authorization, index, Constants.PAY_EXTRA)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe { resp, e ->
                    progressRef.get()?.cancel()
                    if (e != null) {
                        if (Log.isLoggable(loggerTag, Log.ERROR)) Log.e(loggerTag, "" + e)
                        toast("")
                    } else if (resp.status != "0") {
                        toast("")
                        if (Log.isLoggable(loggerTag, Log.ERROR)) Log.e(loggerTag, "" + resp)
                    } else if (resp.payUrl == null) {
                        toast("")
                        if (Log.isLoggable(loggerTag, Log.ERROR)) Log.e(loggerTag, "" + resp)
                    } else {
                        startActivityForResult<WapPayActivity>(WAP_PAY_REQUEST_CODE, "url" to resp.payUrl)
                    }
                }
    }

    /**
     * Follows the same flow as lftPayAlipay but checks no status, so only an error or a missing
     * payUrl stops the WapPayActivity launch.
     */
    private fun macroPayWechat(index: Int) {
        val progress = indeterminateProgressDialog(""){setCancelable(false)}
        val progressRef = WeakReference(progress)
        Http.service.macroPayWechat(AppUtils.token!!.authorization, index, Constants.PAY_EXTRA, "com.momyuan.meyai")
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe { resp, e ->
                    progressRef.get()?.cancel()
                    if (e != null) {
                        if (Log.isLoggable(loggerTag, Log.ERROR)) Log.e(loggerTag, "" + e)
                        toast("")
                    } else if (resp.payUrl == null) {
                        toast("")
                        if (Log.isLoggable(loggerTag, Log.ERROR)) Log.e(loggerTag, "" + resp)
                    } else {
                        startActivityForResult<WapPayActivity>(WAP_PAY_REQUEST_CODE, "url" to resp.payUrl)
                    }
                }
    }

    private fun pay(index: Int, type: String) {
        // Reuses the dialog while it is alive, so one progress dialog covers both the order and
        // the later state check.
        if (_progressRef?.get() == null) {
            val progress = indeterminateProgressDialog(""){setCancelable(false)}
            _progressRef = WeakReference(progress)
        } else {
            _progressRef?.get()?.run {
                setMessage("")
            }
        }

        // Work runs on the IO scheduler and results arrive on the main thread, so the toasts,
        // dialogs and UI calls below run on the UI thread.
        Http.service.pay(AppUtils.token!!.authorization, type, index, Constants.CHANNEL, "com.momyuan.meyai", _payForId)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe { resp, e ->
                    if (e != null) {
                        // Each failure path dismisses the shared dialog itself, because the
                        // success paths leave it open for checkOrderState to reuse.
                        if (Log.isLoggable(loggerTag, Log.ERROR)) Log.e(loggerTag, "支付下单异常:$e")
                        toast("")
                        dismissProgress()
                        return@subscribe
                    }

                    if (resp.status != 0) {
                        if (Log.isLoggable(loggerTag, Log.ERROR)) Log.e(loggerTag, "支付下单失败: $resp")
                        toast("")
                        dismissProgress()
                        return@subscribe
                    }

                    if (resp.url == null || resp.orderNo == null) {
                        if (Log.isLoggable(loggerTag, Log.ERROR)) Log.e(loggerTag, "" + resp)
                        toast("")
                        dismissProgress()
                        return@subscribe
                    }

                    // Cached before the dispatch so that onResume can check this order after the
                    // user comes back from a browser or app.
                    _cachedOrderNo = resp.orderNo
                    // With 0, handleUrl first takes app schemes and .apk links, and plain http(s)
                    // pages it declines load in the UI with the response headers. With 1, the
                    // system browser opens the URL; other values clear the order so that onResume
                    // skips it.
                    when(resp.openType) {
                        0 -> {
                            if (!handleUrl(resp.url)) {
                                _ui.loadUrl(resp.url, resp.headers)
                            }
                        }
                        1 -> {
                            browse(resp.url)
                        }
                        else -> {
                            _cachedOrderNo = null
                            toast("暂不支持该支付方式")
                            dismissProgress()
                        }
                    }
                }
    }

    /**
     * On success, stores the fetched user in AppUtils.me and closes the screen; on failure, the
     * dialog's retry button calls this method again.
     */
    fun fetchMineInfo() {
        val progress = indeterminateProgressDialog("同步支付信息.."){setCancelable(false)}
        val progressRef = WeakReference(progress)

        Http.service.me(AppUtils.token!!.authorization, Constants.CHANNEL)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe { user, e ->
                    progressRef.get()?.cancel()

                    if (e != null) {
                        if (Log.isLoggable(loggerTag, Log.ERROR)) Log.e(loggerTag, "同步信息异常, $e")
                        showFailedDialog()
                        return@subscribe
                    }

                    AppUtils.me = user
                    finish()
                }
    }

    /**
     * Cancel closes the screen without updating AppUtils.me.
     */
    private fun showFailedDialog() {
        alert {
            title = "同步用户信息失败"
            message = "同步用户信息失败,请重试.\n如果购买商品没有及时到账,请后台关闭应用后再次打开,如若不行请联系客服."
            positiveButton(""){
                fetchMineInfo()
            }
            negativeButton(android.R.string.cancel) {
                finish()
            }
        }.show()
    }

    /**
     * Returns true when the URL is handled here and false for other http(s) pages or unknown
     * schemes, which the caller then loads in its page. Callback pages, .apk links and app schemes
     * return true, even when parsing or launching them throws.
     */
    fun handleUrl(url: String): Boolean {
        if (Log.isLoggable(loggerTag, Log.ERROR)) Log.e(loggerTag, "handleUrl: ${url}")
        if (url.startsWith("http://") || url.startsWith("https://")) {
            if (url.startsWith("http://pay.example/pay/alipay/callback") || url.startsWith("http://pay.example/pay/wechat/callback")) {
                // payment callback pages are consumed without further action
            } else if (url.endsWith(".apk")) {
                browse(url)
            } else {
                return false
            }
        } else if (url.startsWith("alipays://") || url.startsWith("alipayqr://") || url.startsWith("weixin://") || url.startsWith("")) {
            try {
                _payUri = Uri.parse(url)
                jumpToPay()
            } catch (e: Exception) {
                if (Log.isLoggable(loggerTag, Log.ERROR)) Log.e(loggerTag, e.toString())
                e.printStackTrace()
            }
        } else if (url.startsWith("intent://")) {
            // rebuild the target uri from the "scheme=" part and the url without its "intent" prefix
            try {
                val strings = url.split(*charArrayOf())
                val uri = strings[0]
                var scheme = ""
                strings.forEach {
                    if (it.startsWith("scheme=")) {
                        // The last "scheme=" entry wins, and index 1 throws if the entry has
                        // nothing after its delimiter.
                        scheme = it.split(*charArrayOf())[1]
                    }
                }
                // A missing "scheme=" entry leaves scheme empty. A first part shorter than six
                // characters throws, and the catch below only logs it.
                _payUri = Uri.parse("$scheme${uri.substring(6)}")
                jumpToPay()
            } catch (e: Exception) {
                if (Log.isLoggable(loggerTag, Log.ERROR)) Log.e(loggerTag, e.toString())
                e.printStackTrace()
            }
        } else {
            return false
        }

        return true
    }

    /**
     * Does nothing when _payUri is null; the two flags launch the target app in its own task
     * rather than on top of this screen.
     */
    fun jumpToPay() {
        _payUri?.run {
            try {
                val intent = Intent(Intent.ACTION_VIEW, this)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                startActivity(intent)
            } catch (e: Exception) {
                // Reached when startActivity throws, as it does when no installed app handles the
                // URI; the prefix chooses the message and download page, and any other prefix
                // returns without a dialog.
                val uri = toString()

                val msg: String
                val channel: String
                when {
                    uri.startsWith("alipays://") || uri.startsWith("alipayqr://") -> {
                        msg = ""
                        channel = "alipay"
                    }
                    uri.startsWith("weixin://") -> {
                        msg = ""
                        channel = "wechat"
                    }
                    uri.startsWith("") -> {
                        msg = "未检测到QQ客户端，请安装后重试。"
                        channel = "qq"
                    }
                    else -> return
                }
                alert {
                    message = msg
                    positiveButton(android.R.string.ok){
                        when(channel) {
                            "alipay" -> browse("https://d.alipay.com")
                            "wechat" -> browse("http://weixin.qq.com/")
                            "qq" -> browse("")
                        }
                        // Both buttons close the screen, so the user has to start the purchase
                        // again after installing the app.
                        finish()
                    }
                    negativeButton(android.R.string.cancel){ finish() }
                }.show()
            }
        }
    }


    /**
     * Checks the order state once on the server and dismisses the shared dialog first thing in the
     * callback, whatever the outcome.
     */
    private fun checkOrderState(orderNo: String) {
        _isChecking = true
        if (_progressRef?.get() == null) {
            val progress = indeterminateProgressDialog("同步支付结果.."){setCancelable(false)}
            _progressRef = WeakReference(progress)
        } else {
            _progressRef?.get()?.run {
                setMessage("同步支付结果..")
            }
        }

        Http.service.orderState(AppUtils.token!!.authorization, orderNo)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe { state, e ->
                    _isChecking = false
                    dismissProgress()

                    if (e != null) {
                        if (Log.isLoggable(loggerTag, Log.ERROR)) Log.e(loggerTag, "同步订单信息异常:$e")
                        toast("")
                        finish()
                        return@subscribe
                    }

                    // Any other state string is ignored, which leaves the screen open with no
                    // dialog; the order number stays cached, so the next onResume checks it again.
                    when(state.state) {
                        "WAITING_FOR_PAY" -> {
                            // The order number stays cached, so leaving for the payment app again
                            // and coming back repeats this check.
                            showJumpToPayDialog()
                        }
                        "PAY_FAILED" -> {
                            toast("")
                            finish()
                        }
                        "PAY_SUCCEED" -> {
                            toast("")
                            // fetchMineInfo closes the activity once the user record is stored.
                            fetchMineInfo()
                        }
                    }
                }
    }

    private fun showJumpToPayDialog() {
        (alert {
            message = "支付尚未完成,是否继续完成支付?"
            positiveButton(""){
                jumpToPay()
            }
            negativeButton(""){
                toast("")
                finish()
            }
        }.show() as? Dialog)?.run {
            // Applied only if show() returns a Dialog; the dialog then cannot be dismissed without
            // a choice, so the order is either resumed or abandoned with finish.
            setCanceledOnTouchOutside(false)
            setCancelable(false)
        }
    }

    private fun dismissProgress() {
        _progressRef?.get()?.let {
            it.dismiss()
        }
        // Cleared even if the dialog was already collected, so the next pay or checkOrderState
        // creates a fresh dialog.
        _progressRef = null
    }
}
