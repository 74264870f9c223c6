/*
 * Reads an organization's phonebook JSON into what its login card shows: login methods, features,
 * support options, banner, field labels and an optional pre-login status page. Values are read
 * with the opt accessors, so a missing key gives an empty string, a null banner or an empty list
 * instead of an error. Building an instance also registers its status token with
 * RestrictedAccessTokens. The top-level getLoginOption then chooses which login option the card
 * presents.
 */
package com.brivitra.patientengagement.authentication.login.models

import android.content.Context
import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.authentication.login.activities.SamlLoginActivity
import com.brivitra.patientengagement.authentication.login.fragments.OrganizationCardFragment.LoginOption
import com.brivitra.patientengagement.authentication.utilities.RestrictedAccessTokens
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI.RestrictedAccessTokenType
import com.brivitra.patientengagement.core.images.IImageDataSource
import com.brivitra.patientengagement.core.images.LocalImageDataSource
import com.brivitra.patientengagement.core.model.LiveModel
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.utilities.WebUtil
import org.json.JSONObject

/**
 * An organization as its login card shows it, read from its phonebook entry.
 */
class OrganizationLogin(val phonebookEntry: IPEPhonebookEntry, private val entry: JSONObject, private val theme: IPETheme) {
    class LoginMethod(var name: String, var uri: String) {
        fun getIcon(context: Context): IImageDataSource = LocalImageDataSource(context, R.drawable.wp_icon_login_method)
    }

    class LoginFeature(val name: String?, val uri: String?, val icon: IImageDataSource?) {
        fun getIcon(context: Context): IImageDataSource? = icon
    }

    class SupportOption(val label: String, val uri: String)

    val orgId: String = entry.optString("id")

    /**
     * Each list is parsed once at construction; a method missing its name or uri gets empty
     * strings, which getLoginMethodMatch and the SAML check then compare against.
     */
    val loginMethods: List<LoginMethod> = objects("loginMethods").map { LoginMethod(it.optString("name"), it.optString("uri")) }

    val loginFeatures: List<LoginFeature> = objects("loginFeatures").map { LoginFeature(it.optString("name"), it.optString("uri"), null) }

    val supportOptions: List<SupportOption> = objects("supportOptions").map { SupportOption(it.optString("label"), it.optString("uri")) }

    private val banner: JSONObject? = entry.optJSONObject("banner")

    /**
     * Null when there is no banner, empty when the banner lacks the key; hasMoreInfo treats both
     * as no link.
     */
    val moreInfoEpicHttp: String? = banner?.optString("moreInfoUrl")

    private val statusToken: String = entry.optString("preloginStatusToken")

    /**
     * The pre-login COVID status page of the organization, when it hands out a token for it.
     */
    val preloginCovidLiveModel: LiveModel? = if (statusToken.isEmpty()) null else object : LiveModel {
        override fun open(context: Context) = WebUtil.openUrl(context, entry.optString("url") + "covidstatus?token=" + statusToken)
    }

    /**
     * Must stay below orgId and statusToken, since Kotlin runs property initializers and init
     * blocks in declaration order.
     */
    init {
        if (statusToken.isNotEmpty()) {
            RestrictedAccessTokens.put(RestrictedAccessTokenType.PreloginCovidStatus, orgId, statusToken)
        }
    }

    private fun objects(key: String): List<JSONObject> {
        val array = entry.optJSONArray(key) ?: return emptyList()
        // getJSONObject throws JSONException when an element isn't an object, so one malformed
        // element fails the whole construction.
        return (0 until array.length()).map { array.getJSONObject(it) }
    }

    fun getLoginTheme(context: Context): IPETheme = theme

    fun getOrgLogo(context: Context): IImageDataSource? = LocalImageDataSource(context, R.drawable.wp_org_logo)

    fun getInfoBannerText(context: Context): String? = banner?.optString("text")

    fun hasMoreInfo(): Boolean = !moreInfoEpicHttp.isNullOrEmpty()

    /**
     * False both when the banner is missing and when its warning flag is absent.
     */
    fun isBannerWarning(): Boolean = banner?.optBoolean("warning") == true

    fun hasSupportOptions(): Boolean = supportOptions.isNotEmpty()

    fun hasCustomUsernameLabel(): Boolean = entry.optString("usernameLabel").isNotEmpty()

    fun getUsernameText(context: Context): String = entry.optString("usernameLabel")

    fun hasCustomPasswordLabel(): Boolean = entry.optString("passwordLabel").isNotEmpty()

    fun getPasswordText(context: Context): String = entry.optString("passwordLabel")

    /**
     * The login method whose URI is the given one, ignoring case.
     */
    fun getLoginMethodMatch(uri: String?): LoginMethod? = loginMethods.firstOrNull { it.uri.equals(uri, true) }

    /**
     * Passcode, biometrics or a login method that the card shows are the other ways in.
     */
    fun areOtherLoginMethodsAvailable(context: Context): Boolean =
        phonebookEntry.isPasscodeLoginEnabled() || phonebookEntry.isBiometricLoginEnabled(context) ||
            loginMethods.any { !SamlLoginActivity.shouldHideSamlLoginMethod(it) }
}

/**
 * A quick login set up on this device comes first, then username and password, then the organization's own login
 * methods; with none of them nothing is shown.
 */
internal fun getLoginOption(organization: OrganizationLogin?, context: Context): LoginOption {
    val entry = organization?.phonebookEntry ?: return LoginOption.HIDE_ALL
    return when {
        // Order matters: with passcode on and username and password also enabled, the result is
        // SECONDARY, because this first branch wins.
        entry.isPasscodeLoginEnabled() || entry.isBiometricLoginEnabled(context) -> LoginOption.SECONDARY
        entry.isUsernamePasswordLoginEnabled() -> LoginOption.USERNAME_PASSWORD
        // Passcode and biometrics are already known to be off here, so only a login method that
        // isn't a SAML logout link makes this true.
        organization.areOtherLoginMethodsAvailable(context) -> LoginOption.SECONDARY
        else -> LoginOption.HIDE_ALL
    }
}
