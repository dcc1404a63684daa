/*
 * Shows a Twitter timeline in a WebView. newInstance stores an id and whether it names an account.
 * onCreateView strips leading '@' and '#' from the id, titles the navigation bar with the matching
 * prefix, and loads either the account page or the hashtag page. JavaScript is enabled, and a
 * plain WebViewClient keeps link navigation inside the view.
 */
package pt.aldalor.voltaaportugal80.social_networks

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

import pt.aldalor.utad_innovation.R
import pt.aldalor.utad_innovation.Utils

/**
 * The timeline of a Twitter account, or of a hashtag when isAccount is false, in a web view.
 */
class Twitter : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.twitter, container, false)
        // trimStart removes any run of leading '@' or '#', so "@@utad" and "#utad" both become
        // "utad". A missing id throws here.
        val id = arguments!!.getString(ID)!!.trimStart('@', '#')
        val isAccount = arguments!!.getBoolean(IS_ACCOUNT)
        Utils.navigationBar(v, (if (isAccount) "@" else "#") + id, activity!!)
        val webView = v.findViewById<WebView>(R.id.twitter_web_view)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
        webView.loadUrl(if (isAccount) "https://twitter.com/$id" else "https://twitter.com/hashtag/$id")
        return v
    }

    companion object {
        private const val ID = "id"
        private const val IS_ACCOUNT = "is_account"

        /**
         * The id is stored as given, and a null id throws later in onCreateView.
         */
        fun newInstance(id: String?, isAccount: Boolean): Twitter {
            val twitter = Twitter()
            twitter.arguments = Bundle().apply {
                putString(ID, id)
                putBoolean(IS_ACCOUNT, isAccount)
            }
            return twitter
        }
    }
}
