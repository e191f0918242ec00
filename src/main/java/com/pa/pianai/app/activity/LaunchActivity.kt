/*
 * Checks at startup whether the service is running and whether an update is needed, then sends the
 * user to the right screen. init calls the server and retries failed calls. It then shows an
 * update dialog (alertUpdateDialog, which can download through updateApk) or calls launch. launch
 * reads the saved token: with no token it opens login; otherwise loginByToken fetches the user,
 * stores it in AppUtils.me and, if the user has an IM token, connects through connectToIMServer
 * before choosing the next screen. Each success path starts another activity and finishes this
 * one.
 */
package com.pa.pianai.app.activity

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.jakewharton.rxbinding2.internal.VoidToUnit
import com.jakewharton.rxbinding2.view.RxView
import com.liulishuo.filedownloader.BaseDownloadTask
import com.liulishuo.filedownloader.FileDownloadListener
import com.liulishuo.filedownloader.FileDownloader
import com.pa.pianai.R
import com.pa.pianai.http.Http
import com.pa.pianai.model.bean.Resp
import com.pa.pianai.model.bean.Token
import com.pa.pianai.model.enum_.Gender
import com.pa.pianai.ui.LaunchActivityUI
import com.pa.pianai.utils.AppUtils
import com.pa.pianai.utils.Constants
import com.pa.pianai.utils.PreferenceUtils
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.rong.imkit.RongIM
import io.rong.imlib.RongIMClient
import java.io.File
import java.lang.ref.WeakReference
import java.net.ConnectException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.delay
import org.jetbrains.anko.*
import retrofit2.HttpException

class LaunchActivity : AppCompatActivity(), AnkoLogger {
    /**
     * Built lazily on first access in onCreate, which must run before init because the Snackbar is
     * anchored to _ui.rootLayout.
     */
    private val _ui by lazy { LaunchActivityUI() }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _ui.setContentView(this)
        init()
    }

    fun init() {
        // Setup has to happen before updateApk creates a download task; it runs again each time
        // the Snackbar retry calls init.
        FileDownloader.setup(this);
        Http.service
                .init(Constants.CHANNEL, 332, "com.momyuan.meyai")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                // retry twice with a 2 second pause, then fail after one more pause
                .retryWhen {
                    // The counter is created inside the retryWhen lambda, so every call of init
                    // starts at zero. Trace: errors one and two see 0 and 1, wait two seconds and
                    // resubscribe; error three sees 2, waits two seconds and then passes the error
                    // on, so the subscriber gets it after three attempts.
                    var retryCount = 0;
                    it.flatMap {
                        if (retryCount++ < 2) {
                            Flowable.timer(2, TimeUnit.SECONDS)
                        } else {
                            Flowable.concat(
                                    Flowable.timer(2, TimeUnit.SECONDS),
                                    Flowable.error(it)
                            )
                        }
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { resp, e ->
                    if (e != null) {
                        error { e.toString() }
                        if (e is ConnectException) {
                            // On a connection failure the user gets a Retry action that calls init
                            // again, which makes a new request with a fresh retry count.
                            val snackbar = Snackbar.make(_ui.rootLayout, "无法连接到网络,请检查网络连接后重试.", Snackbar.LENGTH_SHORT)
                            snackbar.show()
                            // The Snackbar is shown once as short, then switched to indefinite and
                            // shown again, so it stays until the user taps Retry.
                            snackbar.setDuration(Snackbar.LENGTH_INDEFINITE)
                            snackbar.setAction("重试", { init() })
                            // snackbar_action is the support library's id for the Snackbar's
                            // action button; here it is coloured red.
                            val button = snackbar.view.findViewById<Button>(R.id.snackbar_action) as Button
                            button.textColor = Color.RED
                            snackbar.show()
                        }  else if(e is HttpException) {
                            // An error body that is not JSON falls back to the default message too.
                            val msg = try {
                                // The error body is parsed as Resp with default Gson field naming.
                                // If there is no body, parsing fails, or message is null, the
                                // fallback text is used. The only button finishes the activity.
                                e.response().errorBody()?.string()
                                        ?.let { GsonBuilder().create().fromJson(it, Resp::class.java) }
                                        ?.message
                            } catch (e: Exception) {
                                error { "错误响应解析失败; $e" }
                                null
                            } ?: "暂停服务"
                            alert {
                                message = msg
                                positiveButton(android.R.string.ok, { finish() })
                            }.show()
                        } else {
                            // Any other error shows a toast, then finishes the activity after a
                            // two-second timer.
                            toast("服务器异常")
                            Flowable.timer(2, TimeUnit.SECONDS)
                                    .subscribe { finish() }
                        }
                        return@subscribe
                    }
                    // When the server reports the service is not running, the screen closes
                    // without a message.
                    if (!resp.isRunning) {
                        finish()
                        return@subscribe
                    } else {
                        // These values go into AppUtils globals before routing, so any screen
                        // opened afterwards can read them.
                        AppUtils.payEnabled = resp.payEnabled
                        AppUtils.conversionTips = resp.conversationTips
                        // Example: updateState 1 gives type 0, which has a skip button.
                        // updateState 2 gives type 1, which offers only the upgrade. Any other
                        // value goes straight to launch.
                        when (resp.updateState) {
                            1 -> alertUpdateDialog(0, resp.apkUrl)
                            2 -> alertUpdateDialog(1, resp.apkUrl)
                            else -> {
                                launch()
                            }
                        }
                    }
                }
    }

    /**
     * Called directly after the startup check and also from the skip button of the update dialog.
     */
    fun launch() {
        val token = AppUtils.token
        if (token == null) {
            enter()
        } else {
            loginByToken(token)
        }
    }

    private fun enter() {
        startActivity<LoginActivity>()
        finish()
    }

    private fun loginByToken(token: Token) {
        Http.service
                .me(token.authorization, Constants.CHANNEL)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { user, e ->
                    if (e != null) {
                        error { e.toString() }
                        if (e is HttpException) {
                            try {
                                // This parser uses LOWER_CASE_WITH_UNDERSCORES, unlike the one in
                                // init. Only a statusCode of 514 shows the server message and
                                // stops here. Other HTTP errors, parse failures and non-HTTP
                                // errors all fall through to the login screen.
                                val resp = e.response().errorBody()?.string()
                                        ?.let { GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create().fromJson(it, Resp::class.java) }
                                if (resp != null && resp?.statusCode == 514) {
                                    alert {
                                        message = resp.message
                                        positiveButton(android.R.string.ok, {
                                            finish()
                                        })
                                    }.show()
                                    return@subscribe
                                }
                            } catch (e: Exception) {
                                error { "错误响应解析失败; $e" }
                            }
                        }
                        startActivity<LoginActivity>()
                        finish()
                    } else {
                        // The user is stored globally before any navigation, so the screen opened
                        // next can read AppUtils.me.
                        AppUtils.me = user
                        if (user.imToken == null) {
                            startActivity<MainActivity>()
                            finish()
                        } else {
                            // Screen selection happens only after the IM connection succeeds;
                            // failures are handled inside connectToIMServer.
                            connectToIMServer(user.imToken.token) {
                                // Formatting and then parsing today's date drops the time of day,
                                // so currentDate is today at midnight. Example: a recommendDate on
                                // an earlier day is before it and qualifies; a recommendDate of
                                // today at midnight is not before it, so MainActivity opens.
                                var format = SimpleDateFormat("yyyy-MM-dd")
                                var currentDate = format.parse(format.format(Date()))
                                val recommendDate = PreferenceUtils.recommendDate
                                if(recommendDate == null || recommendDate.before(currentDate)){
                                    // RecommendActivity opens for any gender other than Male,
                                    // including null.
                                    if(AppUtils.me?.gender != Gender.Male ){
                                        startActivity<RecommendActivity>()
                                    }else {
                                        startActivity<MainActivity>()
                                    }
                                }else {
                                    startActivity<MainActivity>()
                                }
                                finish()
                            }
                        }
                    }
                }
    }

    /**
     * times counts failed attempts. onError retries after one second while times is below 3, so
     * there are at most four connect attempts (times 0 to 3). After the fourth failure it shows a
     * toast and finishes after two seconds. On success the user id goes to onSuccess.
     */
    fun connectToIMServer(token: String, times: Int = 0, onSuccess: (String) -> Unit) {
        RongIM.connect(token, object : RongIMClient.ConnectCallback() {
            override fun onTokenIncorrect() {
                // Moves to the UI thread before the toast and the navigation.
                runOnUiThread {
                    error { "im token错误" }
                    toast("登录异常,请重新登录")
                    startActivity<LoginActivity>()
                    finish()
                }
            }

            override fun onSuccess(userId: String) {
                onSuccess.invoke(userId)
            }

            override fun onError(code: RongIMClient.ErrorCode) {
                error("$code")
                if (times < 3) {
                    // async(UI) runs the delay and the retry on the main thread without blocking
                    // it.
                    async(UI) {
                        delay(1, TimeUnit.SECONDS)
                        connectToIMServer(token, times + 1, onSuccess)
                    }
                } else {
                    async(UI) {
                        toast("连接服务器失败")
                        delay(2, TimeUnit.SECONDS)
                        finish()
                    }
                }
            }
        });
    }

    fun updateApk(url: String) {
        // The dialog cannot be cancelled, so the user cannot dismiss it while the download runs.
        val dialog = progressDialog("新版本下载中") {
            setCancelable(false)
        }
        // The listener reaches the dialog only through this reference, so every use checks it for
        // null.
        val ref = WeakReference(dialog)
        val task = FileDownloader.getImpl().create(url)
        task.setListener(object : FileDownloadListener() {
            override fun warn(task: BaseDownloadTask?) {
            }

            override fun started(task: BaseDownloadTask?) {
            }

            override fun completed(task: BaseDownloadTask?) {
                ref.get()?.dismiss()
                // The downloaded file is opened with ACTION_VIEW and the APK MIME type, which
                // hands it to the system package installer.
                startActivity(
                        Intent(Intent.ACTION_VIEW).setDataAndType(
                                Uri.fromFile(File(task?.targetFilePath)),
                                "application/vnd.android.package-archive"))
            }

            override fun pending(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {
            }

            override fun progress(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {
                this@LaunchActivity.error { "$soFarBytes : $totalBytes" }
                ref.get()?.apply {
                    // Both values are divided by 100 with integer division. Example: 2500 of 10000
                    // bytes gives progress 25 of max 100.
                    max = totalBytes / 100
                    progress = soFarBytes / 100
                }
            }

            override fun paused(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {
                this@LaunchActivity.error { "下载更新包暂停, $soFarBytes/$totalBytes" }
            }

            // On failure the dialog is dismissed and the activity stays open; the user can still
            // use the update dialog.
            override fun error(task: BaseDownloadTask?, e: Throwable?) {
                this@LaunchActivity.error { "下载更新包异常: $e" }
                ref.get()?.dismiss()
                toast("下载失败")
            }

        })
        task.start()
    }

    /**
     * type 0 adds a skip button that dismisses the dialog and continues to launch. Any other type
     * shows only the upgrade button.
     */
    fun alertUpdateDialog(type: Int, apkUrl: String?) {
        // Declared before it is assigned so the click handlers inside can dismiss it. It stays
        // null until show returns, and also if the result is not an AlertDialog.
        var dialog: AlertDialog? = null
        dialog = alert {
            customView {
                relativeLayout {
                    id = R.id.layout
                    imageView(R.mipmap.img_update)
                            .lparams(wrapContent, wrapContent) {
                                addRule(RelativeLayout.CENTER_IN_PARENT)
                            }

                    linearLayout {
                        topPadding = dip(170)
                        backgroundResource = android.R.color.transparent

                        // type 0 allows skipping the update
                        if (type == 0) {
                            textView {
                                text = "暂不更新"
                                textSize = 16f
                                textColor = Color.BLACK
                                backgroundResource = R.drawable.btn_update_cancel
                                verticalPadding = dip(5)
                                horizontalPadding = dip(10)

                                // throttleFirst ignores repeated taps within one second, so a
                                // double tap cannot run launch twice.
                                RxView.clicks(this)
                                        .map(VoidToUnit)
                                        .throttleFirst(1, TimeUnit.SECONDS)
                                        .subscribe {
                                            dialog?.dismiss()
                                            launch()
                                        }
                            }.lparams(wrapContent, wrapContent) {
                                horizontalMargin = dip(10)
                            }
                        }

                        textView {
                            text = "立即升级"
                            textSize = 16f
                            textColor = Color.WHITE
                            backgroundResource = R.drawable.btn_update_download
                            verticalPadding = dip(5)
                            horizontalPadding = dip(10)

                            RxView.clicks(this)
                                    .map(VoidToUnit)
                                    .throttleFirst(1, TimeUnit.SECONDS)
                                    .subscribe {
                                        // With a missing or empty URL the user cannot update, so a
                                        // toast is shown and the activity finishes after two
                                        // seconds.
                                        if (apkUrl == null || apkUrl?.isEmpty()!!) {
                                            toast("无法下载最新版本")
                                            Flowable.timer(2, TimeUnit.SECONDS)
                                                    .subscribe { finish() }
                                        } else {
                                            updateApk(apkUrl)
                                        }
                                    }
                        }.lparams(wrapContent, wrapContent) {
                            horizontalMargin = dip(10)
                        }
                    }
                            .lparams(wrapContent, wrapContent) {
                                addRule(RelativeLayout.CENTER_IN_PARENT)
                            }
                }
            }
        }.show() as? AlertDialog
        dialog?.apply {
            // Not cancellable, so back presses and outside taps cannot skip the choice.
            setCancelable(false)
            findViewById<View>(R.id.layout)?.apply {
                setBackgroundColor(0)
                // clear the background of the layout and up to six of its ancestors
                var transparent: ((View, Int) -> Unit)? = null
                // The lambda is held in a nullable var so that it can call itself. Depth 0 is the
                // layout itself. Recursion stops at depth 6, or earlier when a parent is not a
                // View.
                transparent = { view: View, depth: Int ->
                    view.setBackgroundColor(0)
                    if (depth < 6) {
                        if (view.parent is View) {
                            transparent?.invoke(view.parent as View, depth + 1)
                        }
                    }
                }
                transparent.invoke(this, 0)
            }
        }
    }
}
