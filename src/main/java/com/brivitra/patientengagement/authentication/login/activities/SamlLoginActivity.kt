package com.brivitra.patientengagement.authentication.login.activities

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin
import epic.mychart.android.library.prelogin.LoginActivity

/**
 * Shows the sign-in page of an organization's SAML login method. A finished SAML sign-in lands on the organization's
 * "logged in" page, whose address carries the user and the session token.
 */
class SamlLoginActivity : SSOLoginActivity() {
    override fun loginResult(view: WebView, redirect: Uri): Intent? {
        val token = redirect.getQueryParameter("token")
        if (!LoginActivity.isSamlLoggedIn(view) || token == null) {
            return null
        }
        return Intent().putExtra(EXTRA_SSO_LOGIN_USERNAME, redirect.getQueryParameter("username"))
            .putExtra(EXTRA_SSO_LOGIN_LUCY_TOKEN, token)
    }

    companion object {
        fun isUriForSamlLogout(uri: String): Boolean = isUri(uri, "saml", "logout")

        fun isUriForExternalSaml(uri: String): Boolean = isUri(uri, "saml", "external")

        fun isUriForInternalSaml(uri: Uri): Boolean = isUri(uri.toString(), "saml", "login")

        /**
         * A logout URI is no way to log in, so it isn't offered as a login method.
         */
        fun shouldHideSamlLoginMethod(loginMethod: OrganizationLogin.LoginMethod): Boolean =
            isUriForSamlLogout(loginMethod.uri ?: "")
    }
}
