package kr.co.sysavan.moreapps

import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.core.view.isVisible

/**
 * More apps: the web page of the maker's other apps, with the progress bar while it loads and the
 * network error view with retry when it cannot load. Close ends it and calls onClose. The type
 * picks the theme: TYPE_FULLSCREEN, or the light theme with the status bar.
 */
class MoreAppsDialog(
    context: Context,
    type: Int,
    private val onClose: () -> Unit
) : Dialog(context, if (type == TYPE_FULLSCREEN) R.style.MoreAppsWebViewTheme_Light_Fullscreen else R.style.MoreAppsWebViewTheme_Light) {

    private val webView: WebView

    private val progressBar: View

    private val networkErrorLayout: View

    init {
        setContentView(R.layout.moreapps_view)
        webView = findViewById(R.id.dwebview)
        progressBar = findViewById(R.id.progressBar)
        networkErrorLayout = findViewById(R.id.network_error_layout)
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                progressBar.isVisible = true
            }

            override fun onPageFinished(view: WebView, url: String?) {
                progressBar.isVisible = false
            }

            @Deprecated("Still called for the main frame's errors")
            override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
                networkErrorLayout.isVisible = true
                val message = if (errorCode == ERROR_HOST_LOOKUP) R.string.moreapps_unknown_host else R.string.moreapps_http_server_error
                Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            }
        }
        findViewById<View>(R.id.retry).setOnClickListener { load() }
        findViewById<View>(R.id.close).setOnClickListener { dismiss() }
        setOnDismissListener { onClose() }
        load()
    }

    private fun load() {
        networkErrorLayout.isVisible = false
        progressBar.isVisible = true
        webView.loadUrl(pageUrl)
    }

    companion object {
        const val TYPE_FULLSCREEN = 1

        /** The more apps page; the app may point it elsewhere before showing the view. */
        @JvmField
        var pageUrl = "https://moreapps.example/apps"
    }
}
