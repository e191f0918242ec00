/*
 * Builds the payment-method screen for PayActivity with Anko and exposes a few calls the activity
 * uses to drive it afterwards. createView lays out a title bar, an order summary, one clickable
 * row per payment channel read from the owner's lists, a help block, and a slowly scrolling list
 * of users who have already paid. A hidden chat button and an invisible full-screen WebView sit
 * above that content. A click on a channel row reports the channel label through onPay, and
 * navigations inside the WebView are handed to owner.handleUrl. apply, loadUrl and startAutoScroll
 * use views captured during createView, so createView must run first.
 */
package com.pa.pianai.ui

import android.graphics.Color
import android.os.Build
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.jakewharton.rxbinding2.view.clicks
import com.pa.pianai.R
import com.pa.pianai.app.activity.PayActivity
import com.pa.pianai.ui.adapter.AutoScrollTextAdapter
import com.pa.pianai.utils.DimenUtils
import io.rong.imkit.RongIM
import io.rong.imlib.model.Conversation
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.delay
import org.json.JSONObject
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.gray
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.opaque
import org.jetbrains.anko.padding
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.sdk25.coroutines.onTouch
import org.jetbrains.anko.space
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.view
import org.jetbrains.anko.webView
import org.jetbrains.anko.wrapContent

class PayActivityUI : AnkoComponent<PayActivity>, AnkoLogger {

    /**
     * These lateinit views are assigned only inside createView, so calling apply or loadUrl before
     * the layout is built throws UninitializedPropertyAccessException.
     */
    private lateinit var _amountView: TextView
    /**
     * Held weakly so the scrolling coroutine started by startAutoScroll does not keep the
     * RecyclerView reachable after the screen is gone; once it is collected, get() returns null
     * and each scroll step does nothing.
     */
    private lateinit var _autoScrollView: WeakReference<RecyclerView>
    private lateinit var _summaryView: TextView
    private lateinit var _webView: WebView

    /**
     * Receives the label of the tapped channel row, taken from payTypeList. While this is null,
     * taps on a row do nothing because it is called with a safe call.
     */
    var onPay: ((channel: String) -> Unit)? = null

    /**
     * The root RelativeLayout holds three children in order: the content column, the chat button
     * and the WebView. Because the WebView is added last, it draws on top of everything else once
     * it is made visible.
     */
    override fun createView(ui: AnkoContext<PayActivity>) = with(ui) {
        relativeLayout {
            verticalLayout {
                verticalLayout {
                    backgroundResource = R.drawable.bg_primary
                    // From KITKAT on, a spacer as tall as DimenUtils.statusBarHeight keeps the
                    // title bar from sitting under the status bar.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        frameLayout {
                        }.apply { layoutParams = LinearLayout.LayoutParams(matchParent, DimenUtils.statusBarHeight) }
                    }
                    relativeLayout {
                        imageView {
                            padding = dip(3)
                            imageResource = R.mipmap.ic_arrow_left
                            // throttleFirst lets only the first click in each one-second window
                            // through, so a double tap calls finish once.
                            clicks().throttleFirst(1, TimeUnit.SECONDS).subscribe {
                                owner.finish()
                            }
                        }.apply {
                            layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
                                .apply {
                                    leftMargin = dip(15)
                                    addRule(RelativeLayout.CENTER_VERTICAL)
                                }
                        }
                        textView {
                            text = "选择支付方式"
                            textSize = 18f
                            textColor = Color.WHITE
                        }.apply {
                            layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
                                .apply {
                                    addRule(RelativeLayout.CENTER_IN_PARENT)
                                }
                        }
                    }.apply {
                        layoutParams = LinearLayout.LayoutParams(matchParent, dip(45))
                    }
                }.apply {
                    layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
                }
                verticalLayout {
                    linearLayout {
                        verticalPadding = dip(10)
                        horizontalPadding = dip(10)
                        backgroundColor = Color.WHITE
                        textView {
                            text = "订单信息:"
                            textSize = 16f
                            textColor = Color.BLACK
                        }.apply {
                            layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent)
                        }
                        // The placeholder summary and amount stay on screen until apply replaces
                        // them.
                        _summaryView = textView {
                            text = "VIP季付"
                            textSize = 16f
                            textColor = Color.BLACK
                        }.apply {
                            layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent)
                                .apply {
                                    leftMargin = dip(4)
                                }
                        }
                        _amountView = textView {
                            text = "100.0元"
                            textSize = 16f
                            textColor = Color.RED
                        }.apply {
                            layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent)
                                .apply {
                                    leftMargin = dip(4)
                                }
                        }
                    }.apply {
                        layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
                    }
                    space().apply {
                        layoutParams = LinearLayout.LayoutParams(matchParent, dip(10))
                    }
                    verticalLayout {
                        // Local helper that adds a 1-pixel-high divider line to the channel list.
                        fun LinearLayout.addSeparatorView() {
                            view {
                                backgroundColor = 0x99.gray.opaque
                            }.apply {
                                layoutParams = LinearLayout.LayoutParams(wrapContent, 1)
                            }
                        }

                        horizontalPadding = dip(10)
                        backgroundColor = Color.WHITE

                        // Counts the rows already added, so a divider goes only between rows.
                        var payTypeIndex = 0
                        // Each entry holds a row label, its icon and a hint; a channel from the
                        // owner is matched to its entry by label.
                        val payTypeList = listOf(
                            Triple("微信支付", R.mipmap.ic_pay_wechat, "推荐开通微信支付功能的用户使用"),
                            Triple("支付宝", R.mipmap.ic_pay_alipay, "推荐支付宝用户使用"),
                            Triple("QQ支付", R.mipmap.ic_pay_qq, "推荐QQ支付用户使用"),
                            Triple("银联支付", R.mipmap.ic_pay_union, "推荐开通网上银行用户使用")
                        )
                        // Channels are paired with hints by index, and a missing hint becomes an
                        // empty string. For example, three channels with two hints give the third
                        // row an empty subtitle. Each channel name must equal one of the four
                        // labels, or first throws NoSuchElementException.
                        owner.payChannelList
                            .mapIndexed { i, s -> Pair(s, if (i < owner.payInfoList.size) owner.payInfoList[i] else "") }
                            .forEach { payType ->
                                val payTypeItem = payTypeList.first { payType.first == it.first }
                                // The post-increment compares the old count, so with three rows
                                // the first gets no divider and the next two get one each, for two
                                // dividers in all.
                                if (payTypeIndex++ > 0) {
                                    addSeparatorView()
                                }
                                linearLayout {
                                    gravity = Gravity.CENTER_VERTICAL
                                    verticalPadding = dip(10)
                                    // The click reports the matched label, not the row's position,
                                    // so onPay sees the same string for a channel whatever its
                                    // order.
                                    clicks().throttleFirst(1, TimeUnit.SECONDS).subscribe {
                                        onPay?.invoke(payTypeItem.first)
                                    }
                                    imageView {
                                        imageResource = payTypeItem.second
                                    }.apply {
                                        layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent)
                                            .apply {
                                                leftMargin = dip(5)
                                            }
                                    }
                                    verticalLayout {
                                        textView {
                                            text = payTypeItem.first
                                            textSize = 16f
                                            textColor = Color.BLACK
                                        }.apply {
                                            layoutParams =
                                                    LinearLayout.LayoutParams(wrapContent, wrapContent)
                                        }
                                        textView {
                                            // The subtitle is the hint from owner.payInfoList, not
                                            // the fixed hint text in payTypeList.
                                            text = payType.second
                                            textSize = 16f
                                            textColor = 0xaa.gray.opaque
                                        }.apply {
                                            layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent)
                                                .apply {
                                                    topMargin = dip(4)
                                                }
                                        }
                                    }.apply {
                                        layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent)
                                            .apply {
                                                // Zero width with weight 1 makes the text column
                                                // take all the width left between the two icons.
                                                width = 0
                                                weight = 1.0f
                                                leftMargin = dip(5)
                                            }
                                    }
                                    imageView {
                                        imageResource = R.mipmap.ic_arrow_right
                                    }.apply {
                                        layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent)
                                            .apply {
                                                leftMargin = dip(2)
                                            }
                                    }
                                }.apply {
                                    layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
                                }
                            }
                    }.apply {
                        layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
                    }
                    space().apply {
                        layoutParams = LinearLayout.LayoutParams(matchParent, dip(10))
                    }
                    verticalLayout {
                        backgroundColor = Color.WHITE
                        horizontalPadding = dip(10)
                        verticalPadding = dip(5)
                        textView {
                            text = "支付帮助"
                            textSize = 16f
                            textColor = Color.BLACK
                        }.apply {
                            layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent)
                        }
                        textView {
                            text = "在您的支付过程中，有任何疑问，欢迎在线咨询，客服小妹会在第一时间回复并帮助解决您的问题。"
                            textSize = 14f
                            textColor = 0x99.gray.opaque
                        }.apply {
                            layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent)
                                .apply {
                                    topMargin = dip(4)
                                }
                        }
                        textView {
                            text = "客服电话: 400-0123-456"
                            textSize = 14f
                            textColor = 0x99.gray.opaque
                        }.apply {
                            layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent)
                        }
                        textView {
                            text = "工作时间: 9:00~18:00"
                            textSize = 14f
                            textColor = 0x99.gray.opaque
                        }.apply {
                            layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent)
                        }
                    }.apply {
                        layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
                    }
                    space().apply {
                        layoutParams = LinearLayout.LayoutParams(matchParent, dip(10))
                    }
                    verticalLayout {
                        backgroundColor = Color.WHITE
                        padding = dip(10)
                        textView {
                            text = "已充值用户"
                            textSize = 16f
                            textColor = Color.BLACK
                        }.apply {
                            layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent)
                        }
                        recyclerView {
                            padding = dip(10)
                            layoutManager = LinearLayoutManager(ctx)
                            // The list shows owner.chargedList; no other code here updates the
                            // adapter.
                            adapter = AutoScrollTextAdapter(ctx, owner.chargedList)
                            onTouch { _, _ -> }
                        }.apply {
                            // The zero height with weight 1 is repeated on the two enclosing
                            // layouts as well, so this list gets the vertical space left under the
                            // help block.
                            layoutParams = LinearLayout.LayoutParams(matchParent, 0)
                                .apply {
                                    weight = 1f
                                }
                            // Only the weak reference is kept, and startAutoScroll scrolls the
                            // list through it.
                            _autoScrollView = WeakReference(this)
                        }
                    }.apply {
                        layoutParams = LinearLayout.LayoutParams(matchParent, 0)
                            .apply {
                                weight = 1f
                            }
                    }
                }.apply {
                    layoutParams = LinearLayout.LayoutParams(matchParent, 0)
                        .apply {
                            weight = 1f
                        }
                }
            }.apply {
                layoutParams = RelativeLayout.LayoutParams(matchParent, matchParent)
            }
            // Starts out GONE, and no code here changes its visibility. If it is shown, a tap
            // opens a RongIM conversation of SYSTEM type with the fixed target id "10001".
            imageView {
                visibility = View.GONE
                imageResource = R.mipmap.ic_hi_small
                clicks().throttleFirst(1, TimeUnit.SECONDS).subscribe {
                    RongIM.getInstance().startConversation(context,
                        Conversation.ConversationType.SYSTEM,
                        "10001", "")
                }
            }.apply {
                layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
                    .apply {
                        addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                        addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                        rightMargin = dip(10)
                        bottomMargin = dip(100)
                    }
            }
            // Starts INVISIBLE, so it takes up the whole screen in the layout but draws nothing
            // until someone outside this class shows it.
            _webView = webView {
                visibility = View.INVISIBLE
                with(settings) {
                    setSupportZoom(false)
                    domStorageEnabled = true
                    javaScriptEnabled = true
                    javaScriptCanOpenWindowsAutomatically = true
                }
                webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(
                        view: WebView?,
                        url: String
                    ): Boolean {
                        // By WebView rules, returning true stops the WebView from loading the URL
                        // itself, while returning false lets it load normally. The choice is left
                        // to owner.handleUrl.
                        return owner.handleUrl(url)
                    }
                }
                webChromeClient = object : WebChromeClient() {
                    override fun onJsConfirm(
                        view: WebView?,
                        url: String?,
                        message: String?,
                        result: JsResult?
                    ): Boolean {
                        return super.onJsConfirm(view, url, message, result)
                    }

                    override fun onJsPrompt(
                        view: WebView?,
                        url: String?,
                        message: String?,
                        defaultValue: String?,
                        result: JsPromptResult?
                    ): Boolean {
                        return super.onJsPrompt(view, url, message, defaultValue, result)
                    }
                }
            }.apply {
                layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
                    .apply {
                        width = matchParent
                        height = matchParent
                    }
            }
        }
    }

    /**
     * Sets the flag and starts a coroutine on the UI thread that moves the list down one pixel
     * about every 34 ms, roughly 29 pixels per second. The loop runs until stopAutoScroll clears
     * the flag.
     */
    fun startAutoScroll() {
        _autoScrollEnabled = true
        async(UI) {
            // This covers a stopAutoScroll call made between this launch and the coroutine's first
            // run.
            if (!_autoScrollEnabled) {
                return@async
            }
            delay(34, TimeUnit.MILLISECONDS)
            while (true) {
                // The scroll comes before the flag check, so after stopAutoScroll the loop still
                // moves one more pixel when its current delay ends, then stops.
                _autoScrollView.get()?.scrollBy(0, 1)
                if (!_autoScrollEnabled) {
                    break
                }
                delay(34, TimeUnit.MILLISECONDS)
            }
        }
    }

    fun stopAutoScroll() {
        _autoScrollEnabled = false
    }

    /**
     * The amount is rounded to one decimal place, so 9999 becomes 99.99 and shows as "100.0元".
     * Both views must already exist from createView.
     */
    fun apply(amount: Int, summary: String) {
        _summaryView.text = summary
        // Amount is in hundredths, so 9950 shows as "99.5元".
        _amountView.text = String.format("%.1f元", amount / 100.0)
    }

    /**
     * A null or empty header map and a non-empty map both lead to a plain load. Only the special
     * releases with a Referer header take the base-URL route.
     */
    fun loadUrl(url: String, headers: Map<String, String>?) {
        if (headers == null || headers.isEmpty()) {
            _webView.loadUrl(url)
        } else {
            // These Android releases drop custom headers, so the Referer is applied as the base URL of a redirect page
            if (Build.VERSION.RELEASE == "4.4.3" || Build.VERSION.RELEASE == "4.4.4") {
                if (headers.containsKey("Referer")) {
                    // JSONObject.quote turns the URL into an escaped JavaScript string literal, so
                    // quotes or backslashes in it cannot break the redirect script.
                    val html = "<script>window.location.href=" + JSONObject.quote(url) + ";</script>"
                    // The Referer value becomes the page's base URL, so the script's navigation
                    // starts from that origin instead of from a custom header. Any other headers
                    // in the map are dropped on this path.
                    _webView.loadDataWithBaseURL(
                        headers["Referer"],
                        html,
                        "text/html",
                        "utf-8",
                        null
                    )
                    return
                }
            }
            // Used on every other release, and also on the special releases when there is no
            // Referer key.
            _webView.loadUrl(url, headers)
        }
    }

    /**
     * Starts as true, but startAutoScroll sets it anyway. Only stopAutoScroll clears it, which
     * ends the loop on its next tick.
     */
    private var _autoScrollEnabled = true
}
