package com.welderia.smartcenter.presentation.fragments

import android.text.TextUtils
import android.webkit.WebView
import androidx.lifecycle.ViewModel
import com.welderia.smartcenter.data.welderia_backend.ConnectVbtestServer
import java.util.Locale

/**
 * Fetches the privacy policy through the account service client and shows it in the screen's
 * WebView. The text comes back to the fragment (a VbtestResult), which hands it to showAgreement.
 * The fragment is not kept: this model outlives it when the screen is recreated.
 */
class PrivacyPolicyViewModel : ViewModel() {
    private var link: String? = null
    private var webView: WebView? = null

    /**
     * url is the policy page's address: the text is shown as that page.
     */
    fun downloadAgreement(fragment: PrivacyPolicyFragment, url: String, webView: WebView) {
        link = url
        this.webView = webView
        val locale = Locale.getDefault()
        ConnectVbtestServer(fragment.requireActivity())
            .getPrivacyPolicy(fragment, "GetPrivacyPolicy", locale.language, locale.country, "Android")
    }

    /**
     * texts: the title, then the paragraphs separated by blank lines. May be called off the main
     * thread.
     */
    fun showAgreement(texts: List<String>) {
        val html = StringBuilder("<html><body>")
        texts.firstOrNull()?.let { html.append("<h3>").append(TextUtils.htmlEncode(it)).append("</h3>") }
        for (paragraph in texts.drop(1).flatMap { it.split("\n\n") }.filter { it.isNotBlank() })
            html.append("<p>").append(TextUtils.htmlEncode(paragraph)).append("</p>")
        html.append("</body></html>")
        webView?.let { view ->
            view.post { view.loadDataWithBaseURL(link, html.toString(), "text/html", "UTF-8", null) }
        }
    }
}
