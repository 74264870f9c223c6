package com.brivitra.patientengagement.authentication.login.utilities

import android.content.Context
import android.net.Uri
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin.LoginFeature
import epic.mychart.android.library.prelogin.LoginActivity
import epic.mychart.android.library.prelogin.SecondaryLoginHandler
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.utilities.ServerPrefs
import java.lang.ref.WeakReference

/**
 * Hands the logins the organization cards start to the login screen that shows them.
 */
object LoginHelper {
    private var loginActivity = WeakReference<LoginActivity>(null)

    @JvmStatic
    fun setLoginActivity(activity: LoginActivity) {
        loginActivity = WeakReference(activity)
    }

    private fun rememberUsername(organization: OrganizationLogin, username: String?, remember: Boolean) {
        if (remember && !username.isNullOrEmpty()) {
            ServerPrefs.saveUsername(organization.orgId, username)
        } else if (!remember) {
            ServerPrefs.clearSavedUsername(null, organization.orgId)
        }
    }

    /**
     * The username is sent and remembered without the spaces around it, as the login screen's own fields do.
     */
    fun performUsernamePasswordLogin(organization: OrganizationLogin?, username: String, password: String, rememberUsername: Boolean) {
        val org = organization ?: return
        val trimmedUsername = username.trim()
        rememberUsername(org, trimmedUsername, rememberUsername)
        loginActivity.get()?.loginWithCredentials(org.phonebookEntry as WebServer, trimmedUsername, password, false)
    }

    /**
     * Logs in with a session token that a single sign-on or a link handed over.
     */
    fun performTokenLogin(organization: OrganizationLogin, username: String?, token: String, rememberUsername: Boolean) {
        rememberUsername(organization, username, rememberUsername)
        loginActivity.get()?.loginWithCredentials(organization.phonebookEntry as WebServer, username, token, true)
    }

    /**
     * Logs in with an OAuth token, which names no user.
     */
    fun performOAuthTokenLogin(organization: OrganizationLogin, oauthToken: String) {
        loginActivity.get()?.loginWithCredentials(organization.phonebookEntry as WebServer, null, oauthToken, true)
    }

    fun performDeviceTokenLogin(organization: OrganizationLogin?, username: String?, deviceToken: String?, isBiometric: Boolean) {
        val org = organization ?: return
        val activity = loginActivity.get() ?: return
        val method = if (isBiometric) LoginActivity.SecondaryLoginMethod.BIOMETRIC else LoginActivity.SecondaryLoginMethod.PASSCODE
        activity.onSecondaryLoginClicked(
            org.phonebookEntry as WebServer, username, method, deviceToken,
            SecondaryLoginHandler(activity), SecondaryLoginHandler.LoginAttempt(org.orgId, method)
        )
    }

    /**
     * A feature without a name is named after the site its link opens.
     */
    fun populateMissingInfo(context: Context, feature: LoginFeature): LoginFeature =
        if (feature.name.isNullOrBlank()) LoginFeature(Uri.parse(feature.uri ?: "").host, feature.uri, feature.icon) else feature
}
