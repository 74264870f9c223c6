package com.brivitra.patientengagement.authentication.login.utilities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.ViewModelProvider
import com.brivitra.patientengagement.authentication.login.activities.SSOLoginActivity
import com.brivitra.patientengagement.authentication.login.activities.SamlLoginActivity
import com.brivitra.patientengagement.authentication.login.fragments.OrganizationCardFragment
import com.brivitra.patientengagement.authentication.login.models.LoginLiveModel
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin
import com.brivitra.patientengagement.core.utilities.WebUtil
import epic.mychart.android.library.pushnotifications.PushNotificationManager

/**
 * Opens the links of an organization's card before login. The organization's own sign-in pages (internal SAML and
 * OpenID Connect login methods) open in the app for their result, which the login screen hands to its current card;
 * external ones and every other link open in the browser.
 */
object PreloginDeeplinkManager {
    /**
     * The request code of the pages that answer the current card: sign-in, sign-up and pre-login pages.
     */
    const val REQUEST_CODE_CARD_RESULT = 7

    fun handleDeeplink(context: Context?, organization: OrganizationLogin?, deeplink: String?) {
        if (context == null || organization == null || deeplink.isNullOrBlank()) {
            return
        }
        when {
            SamlLoginActivity.isUriForInternalSaml(Uri.parse(deeplink)) || SSOLoginActivity.isUriForInternalOidcLogin(deeplink) ->
                (context as? Activity)?.startActivityForResult(
                    SSOLoginActivity.newIntent(context, organization.orgId, deeplink), REQUEST_CODE_CARD_RESULT
                )

            SamlLoginActivity.isUriForExternalSaml(deeplink) || SSOLoginActivity.isUriForExternalOidcLogin(deeplink) ->
                WebUtil.openUrl(context, Uri.parse(deeplink).getQueryParameter("url"))

            else -> WebUtil.openUrl(context, deeplink)
        }
    }

    /**
     * Hands what such a page returned to the card shown now; each of its parts reads only the extras meant for it.
     */
    @JvmStatic
    fun handleResult(card: OrganizationCardFragment?, data: Intent?) {
        if (card == null || data == null) {
            return
        }
        card.performSAMLLogin(data)
        card.performPostSignupLogin(data)
        card.onHandlePreLoginResult(data)
    }

    /**
     * Starts the login of the card's organization when the card was just shown for a push notification.
     */
    @JvmStatic
    fun startPushLogin(card: OrganizationCardFragment?) {
        val activity = card?.activity ?: return
        if (PushNotificationManager.getInstance().consumeLogin(card.orgId)) {
            ViewModelProvider(activity)[LoginLiveModel::class.java].getOrganization(card.orgId)?.let { card.autoStartLogin(it, true) }
        }
    }
}
