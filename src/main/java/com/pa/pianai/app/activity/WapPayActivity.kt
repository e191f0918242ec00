/*
 * Shows a payment web page, taken from the "url" extra, in a full-screen WebView, and sends every
 * navigation through handleUrl first. Alipay and WeChat app links go to outside apps through
 * ACTION_VIEW. Either of the two callback URLs ends the activity with RESULT_OK and a "result"
 * extra of 0. Any other URL loads in the WebView.
 */
package com.pa.pianai.app.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import com.umeng.analytics.MobclickAgent

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.webView

class WapPayActivity : AppCompatActivity(), AnkoLogger {
	private var _url: String? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Without the extra, _url stays null and the WebView starts empty.
		if (intent.hasExtra("url")) _url = intent.getStringExtra("url")
		initLayout()
	}

	override fun onResume() {
		super.onResume()
		MobclickAgent.onResume(this)
	}

	override fun onPause() {
		super.onPause()
		MobclickAgent.onPause(this)
	}

	private fun initLayout() {
		verticalLayout {
			webView {
				settings.setSupportZoom(false)
				settings.domStorageEnabled = true
				settings.javaScriptEnabled = true
				settings.javaScriptCanOpenWindowsAutomatically = true
				webViewClient = object : WebViewClient() {
					override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
						error("shouldOverrideUrlLoading: $url")
						// Returning true always cancels the WebView's own navigation, so unhandled
						// URLs are loaded here by hand and nothing loads when view is null.
						if (!handleUrl(url) && view != null) view.loadUrl(url)
						return true
					}
				}
				webChromeClient = object : WebChromeClient() {
					override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
						return super.onJsConfirm(view, url, message, result)
					}

					override fun onJsPrompt(view: WebView?, url: String?, message: String?, defaultValue: String?, result: JsPromptResult?): Boolean {
						return super.onJsPrompt(view, url, message, defaultValue, result)
					}
				}
				// Copied to a local so the null check smart-casts; a start URL that is itself a
				// callback or app link finishes or hands off before any page loads.
				val url = _url
				if (url != null && !handleUrl(url)) loadUrl(url)
			}.lparams(matchParent, 0) {
				weight = 1F
			}
		}
	}

	/**
	 * Returns true when the URL is consumed and must not be loaded; ordinary http(s) pages and
	 * unlisted schemes return false.
	 */
	private fun handleUrl(url: String): Boolean {
		if (url.startsWith("http://") || url.startsWith("https://")) {
			if (url.startsWith("http://cps.payhost.example/pay/alipay/callback") ||
					url.startsWith("http://cps.payhost.example/pay/wechat/callback")) {
				val result = Intent()
				result.putExtra("result", 0)
				setResult(Activity.RESULT_OK, result)
				finish()
				return true
			}
		} else if (url.startsWith("alipays://") || url.startsWith("alipayqr://") || url.startsWith("weixin://")) {
			try {
				val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
				startActivity(intent)
			} catch (e: Exception) {
				error(e.toString())
				e.printStackTrace()
			}
			// Still true when no app opens the link, so the WebView never tries to load the scheme
			// itself.
			return true
		} else if (url.startsWith("intent://")) {
			try {
				// Rewrite the intent:// link to the weixin:// scheme
				val weChatUrl = "weixin" + url.substring(6)
				val weChatUrlIntent = Intent(Intent.ACTION_VIEW, Uri.parse(weChatUrl))
				weChatUrlIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				weChatUrlIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
				startActivity(weChatUrlIntent)
			} catch (e: Exception) {
				error(e.toString())
				e.printStackTrace()
			}
			return true
		}
		return false
	}
}
