package com.brivitra.patientengagement.authentication.login.activities

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.brivitra.patientengagement.authentication.login.fragments.OrganizationCardFragment

/**
 * Shows the sign-in page of an organization's single sign-on login method and finishes with the login that the
 * page's final redirect carries: here the OpenID Connect callback with its OAuth token.
 */
open class SSOLoginActivity : AppCompatActivity() {
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val orgId = intent.getStringExtra(EXTRA_SSO_LOGIN_ORG_ID)

        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // A link to another of the organization's login methods goes back to the card, which starts that one.
                if (request.url.scheme != "saml" && request.url.scheme != "oidc") {
                    return false
                }
                setResult(
                    RESULT_OK, Intent().putExtra(OrganizationCardFragment.EXTRA_ORG_ID, orgId)
                        .putExtra(OrganizationCardFragment.EXTRA_LAUNCH_CUSTOM_LOGIN, true)
                        .putExtra(OrganizationCardFragment.EXTRA_CUSTOM_LOGIN_URI, request.url.toString())
                )
                finish()
                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
                val result = loginResult(view, Uri.parse(url)) ?: return
                setResult(RESULT_OK, result.putExtra(EXTRA_SSO_LOGIN_ORG_ID, orgId))
                finish()
            }
        }
        setContentView(webView)
        webView.loadUrl(intent.getStringExtra(EXTRA_URL) ?: "")
    }

    /**
     * The extras of the login that the redirect carries, or null while the sign-in goes on.
     */
    protected open fun loginResult(view: WebView, redirect: Uri): Intent? =
        redirect.getQueryParameter("token")?.let { Intent().putExtra(EXTRA_SSO_LOGIN_OAUTH_TOKEN, it) }

    companion object {
        const val EXTRA_SSO_LOGIN_ORG_ID = "SSOLoginActivity#EXTRA_SSO_LOGIN_ORG_ID"
        const val EXTRA_SSO_LOGIN_USERNAME = "SSOLoginActivity#EXTRA_SSO_LOGIN_USERNAME"
        const val EXTRA_SSO_LOGIN_LUCY_TOKEN = "SSOLoginActivity#EXTRA_SSO_LOGIN_LUCY_TOKEN"
        const val EXTRA_SSO_LOGIN_OAUTH_TOKEN = "SSOLoginActivity#EXTRA_SSO_LOGIN_OAUTH_TOKEN"
        private const val EXTRA_URL = "SSOLoginActivity#EXTRA_URL"

        /**
         * Whether the URI is `<scheme>://<host>...`, ignoring case.
         */
        internal fun isUri(uri: String?, scheme: String, host: String): Boolean {
            val parsed = Uri.parse(uri ?: "")
            return scheme.equals(parsed.scheme, true) && host.equals(parsed.host, true)
        }

        fun isUriForExternalOidcLogin(uri: String): Boolean = isUri(uri, "oidc", "external")

        fun isUriForInternalOidcLogin(uri: String?): Boolean = isUri(uri, "oidc", "login")

        /**
         * Shows the sign-in page of the organization's internal SAML or OpenID Connect login method: the page is the
         * method's `url` parameter.
         */
        fun newIntent(context: Context, orgId: String, loginMethodUri: String): Intent {
            val uri = Uri.parse(loginMethodUri)
            val type = if (SamlLoginActivity.isUriForInternalSaml(uri)) SamlLoginActivity::class.java else SSOLoginActivity::class.java
            return Intent(context, type).putExtra(EXTRA_SSO_LOGIN_ORG_ID, orgId).putExtra(EXTRA_URL, uri.getQueryParameter("url"))
        }
    }
}
