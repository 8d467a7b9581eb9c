/*
 * Shows a web page with JavaScript enabled, under a title bar. The URL and title are taken from
 * the extras that startActivity puts in the intent. Back, from the system or from the icon, steps
 * through the page's history before it closes the activity.
 */
package com.example.sadas.ui.web

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import com.example.sadas.R
import com.example.sadas.base.BaseViewModel
import com.example.sadas.base.BaseVmActivity
import com.example.sadas.ext.singleClick

/** A web page under a title bar. */
class WebActivity : BaseVmActivity<BaseViewModel>() {

    override fun layoutRes() = R.layout.activity_web

    override fun viewModelClass() = BaseViewModel::class.java

    @SuppressLint("SetJavaScriptEnabled")
    override fun initView() {
        changeStatusBarDarkMode(true)
        // A missing title extra leaves the title empty.
        findViewById<TextView>(R.id.tvWebTitle).text = intent.getStringExtra(TITLE_KEY)
        findViewById<WebView>(R.id.webView).apply {
            settings.javaScriptEnabled = true
            // A plain WebViewClient keeps link taps inside this WebView instead of handing them to
            // a browser.
            webViewClient = WebViewClient()
            loadUrl(intent.getStringExtra(URL_KEY).orEmpty())
        }
    }

    override fun initListener() {
        // The icon goes through onBackPressed, so it steps back through the web history like the
        // system back key.
        findViewById<ImageView>(R.id.ivBack).singleClick { onBackPressed() }
    }

    override fun onBackPressed() {
        val webView = findViewById<WebView>(R.id.webView)
        // Closes the activity only when the WebView has no history left.
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }

    companion object {
        private const val URL_KEY = "url_key"
        private const val TITLE_KEY = "title_key"

        fun startActivity(context: Context?, url: String?, title: String?) {
            // Does nothing when there is no context.
            context ?: return
            context.startActivity(
                Intent(context, WebActivity::class.java)
                    .putExtra(URL_KEY, url)
                    .putExtra(TITLE_KEY, title)
            )
        }
    }
}
