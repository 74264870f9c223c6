/*
 * Holds the state for one organization's login card and turns that organization's login
 * configuration into one immutable UI state, exposed as a StateFlow. setOrganization has to run
 * first: it stores the organization, builds the login method buttons, feature entries, banner,
 * labels and capability flags, and picks the first login option. Most handlers return early while
 * no organization is stored. Text input arrives through the setters, and the action handlers read
 * the current state to launch workflows, dialogs or a credential login. handleChangeMode and
 * updateLoginOption move the card between the username/password, secondary and hide-all views,
 * then toggle accessibility focus flags on the main dispatcher.
 */
package com.brivitra.patientengagement.authentication.login.models

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.ScrollState
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication
import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.authentication.login.activities.SSOLoginActivity
import com.brivitra.patientengagement.authentication.login.activities.SamlLoginActivity
import com.brivitra.patientengagement.authentication.login.fragments.EnterPasscodeDialogFragment
import com.brivitra.patientengagement.authentication.login.fragments.OrganizationCardFragment
import com.brivitra.patientengagement.authentication.login.fragments.SupportOptionsFragment
import com.brivitra.patientengagement.authentication.login.utilities.LoginHelper
import com.brivitra.patientengagement.authentication.login.utilities.PreloginDeeplinkManager
import com.brivitra.patientengagement.authentication.login.utilities.getAuthHostingApi
import com.brivitra.patientengagement.authentication.utilities.RestrictedAccessTokens
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.component.util.getMyChartRefComponentAPI
import com.brivitra.patientengagement.core.images.IImageDataSource
import com.brivitra.patientengagement.core.images.LocalImageDataSource
import com.brivitra.patientengagement.core.model.LiveModel
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.ui.buttons.ButtonTone
import com.brivitra.patientengagement.core.utilities.AlertUtil
import com.brivitra.patientengagement.core.utilities.ToastUtil
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class OrganizationCardViewModel : ViewModel() {

    /**
     * Single snapshot the card renders. Every change goes through copy inside _uiState.update, so
     * any field a call does not name keeps its previous value. loginOption stays HIDE_ALL until
     * setOrganization computes one. scrollState lives here so scrollToTop can animate it.
     * triggerLoginAccessibilityFocus only carries meaning when it flips, not through its true or
     * false value.
     */
    data class OrganizationCardUiState(
        val areOtherLoginMethodsAvailable: Boolean = false,
        val bannerInfo: BannerInfoModel? = null,
        val canLaunchForgotUsernameWorkflow: Boolean = false,
        val canLaunchForgotPasswordWorkflow: Boolean = false,
        val canLaunchSignUp: Boolean = false,
        val covidLiveModel: LiveModel? = null,
        val editMode: Boolean = false,
        val hasBiometricsSetUp: Boolean = false,
        val hasPasscodeSetUp: Boolean = false,
        val hasSupportOptions: Boolean = false,
        val loginFeatures: List<LoginFeatureModel> = emptyList(),
        val loginMethods: List<LoginMethodModel> = emptyList(),
        val loginOption: OrganizationCardFragment.LoginOption = OrganizationCardFragment.LoginOption.HIDE_ALL,
        val myChartBrandName: String = "",
        val onBiometricLoginSelected: () -> Unit = {},
        val orgLogoImageSource: IImageDataSource? = null,
        val orgName: String = "",
        val password: String = "",
        val passwordLabel: String = "",
        val phonebookEntry: IPEPhonebookEntry? = null,
        val scrollState: ScrollState = ScrollState(0),
        val showCovidWidget: Boolean = false,
        val theme: IPETheme = LoginTheme(),
        val username: String = "",
        val usernameLabel: String = "",
        val usernameAccessibilityFocused: Boolean = false,
        val triggerLoginAccessibilityFocus: Boolean = false
    )

    /**
     * One button per secondary login method. onSelected receives the Context at tap time and
     * passes the method's uri to PreloginDeeplinkManager. tone is POSITIVE for internal SAML or
     * internal OIDC uris and NEUTRAL for any other uri.
     */
    data class LoginMethodModel(
        val imageSource: IImageDataSource,
        val name: String,
        val onSelected: (Context) -> Unit,
        val tone: ButtonTone
    )

    /**
     * imageSource is nullable in the type, but setOrganization fills it through a fallback chain
     * that ends in a newly constructed drawable source.
     */
    data class LoginFeatureModel(
        val imageSource: IImageDataSource?,
        val name: String,
        val onSelected: (Context) -> Unit
    )

    /**
     * Built only when the banner text is non-blank. Its onSelected does nothing unless the
     * organization reports more info.
     */
    data class BannerInfoModel(
        val bannerText: String = "",
        val hasMoreInfo: Boolean = false,
        val isBannerWarning: Boolean = false,
        val onSelected: (Context) -> Unit = {}
    )

    /**
     * Writable only inside this class; observers get the read-only view below.
     */
    private val _uiState = MutableStateFlow(OrganizationCardUiState())
    val uiState: StateFlow<OrganizationCardUiState> = _uiState.asStateFlow()

    /**
     * Null until setOrganization runs. It is stored even when that method later returns without
     * updating the state.
     */
    private var organization: OrganizationLogin? = null

    fun setEditMode(editMode: Boolean) {
        _uiState.update { it.copy(editMode = editMode) }
    }

    /**
     * Stored as typed. Blank values are rejected only when onCredentialLoginSelected runs.
     */
    fun setUsername(username: String) {
        _uiState.update { it.copy(username = username) }
    }

    fun setPassword(password: String) {
        _uiState.update { it.copy(password = password) }
    }

    /**
     * Cycles USERNAME_PASSWORD to SECONDARY (if other methods exist) and SECONDARY to
     * USERNAME_PASSWORD (if username and password login is enabled). Every other case falls back
     * to a full recompute through updateLoginOption.
     */
    fun handleChangeMode(context: Context) {
        // Availability is recomputed before choosing the next view, so the decision uses current
        // data and not the value cached by setOrganization. The result is true only if the
        // organization has other methods and username/password login is enabled; a null
        // organization gives false.
        _uiState.update {
            val org = organization
            val areOtherLoginMethodsAvailable =
                org?.areOtherLoginMethodsAvailable(context) == true && org.phonebookEntry?.isUsernamePasswordLoginEnabled() == true
            it.copy(areOtherLoginMethodsAvailable = areOtherLoginMethodsAvailable)
        }

        // Example: on USERNAME_PASSWORD with other methods available the next view is SECONDARY.
        // On SECONDARY with username/password login disabled it is HIDE_ALL, which then triggers
        // the full recompute below.
        val nextState = when (uiState.value.loginOption) {
            OrganizationCardFragment.LoginOption.USERNAME_PASSWORD -> {
                if (uiState.value.areOtherLoginMethodsAvailable) {
                    OrganizationCardFragment.LoginOption.SECONDARY
                } else {
                    OrganizationCardFragment.LoginOption.HIDE_ALL
                }
            }
            OrganizationCardFragment.LoginOption.SECONDARY -> {
                if (organization?.phonebookEntry?.isUsernamePasswordLoginEnabled() == true) {
                    OrganizationCardFragment.LoginOption.USERNAME_PASSWORD
                } else {
                    OrganizationCardFragment.LoginOption.HIDE_ALL
                }
            }
            else -> OrganizationCardFragment.LoginOption.HIDE_ALL
        }

        // If we're going to change state to hide everything, we actually just want to recompute everything...
        if (nextState == OrganizationCardFragment.LoginOption.HIDE_ALL) {
            // updateLoginOption rebuilds the methods and flags and asks getLoginOption, so the
            // final view need not be HIDE_ALL. No accessibility focus is toggled on this path.
            updateLoginOption(context)
        } else {
            _uiState.update { it.copy(loginOption = nextState) }
            // Focus follows the new view: the username field for USERNAME_PASSWORD, otherwise the
            // secondary login area. Both helpers launch coroutines, so the focus change lands
            // after loginOption is already updated.
            if (nextState == OrganizationCardFragment.LoginOption.USERNAME_PASSWORD) {
                setUsernameAccessibilityFocused()
            } else {
                setSecondaryLoginAccessibilityFocused()
            }
        }
    }

    /**
     * Uses the organization's own login theme, not uiState.theme. Does nothing if no organization
     * is stored or the hosting API is absent.
     */
    fun onForgotUsernameSelected(context: Context) {
        val org = organization ?: return
        getAuthHostingApi()?.launchForgotUsernameWorkflow(
            context, org.phonebookEntry, org.getLoginTheme(context)
        )
    }

    fun onForgotPasswordSelected(context: Context) {
        val org = organization ?: return
        getAuthHostingApi()?.launchForgotPasswordWorkflow(
            context, org.phonebookEntry, org.getLoginTheme(context)
        )
    }

    /**
     * getInstance may return null, and then no sheet is shown.
     */
    fun onNeedHelpSelected(fragmentManager: FragmentManager?) {
        val org = organization ?: return
        fragmentManager ?: return

        SupportOptionsFragment.getInstance(org.orgId, null)?.show(fragmentManager, null)
    }

    /**
     * The dialog is tinted with TINT_COLOR from the theme in the state, which setOrganization sets
     * from the organization's login theme.
     */
    fun onPasscodeSelected(context: Context, fragmentManager: FragmentManager?) {
        val org = organization ?: return
        fragmentManager ?: return

        EnterPasscodeDialogFragment.getInstance(
            uiState.value.theme.getBrandedColor(context, IPETheme.BrandedColor.TINT_COLOR),
            org.orgId
        ).show(fragmentManager, null)
    }

    /**
     * orgName is used only in the confirmation text. Removal targets the stored organization's
     * orgId.
     */
    fun onRemoveOrgSelected(context: Context, fragmentManager: FragmentManager?, orgName: String) {
        val org = organization ?: return
        // If getMyChartRefComponentAPI() is null, no confirmation dialog is shown at all.
        val myChartRefComponentAPI = getMyChartRefComponentAPI() ?: return
        fragmentManager ?: return

        // The confirmation dialog is styled with a fresh LoginTheme, not the organization's theme.
        val builder = AlertUtil.createFragment(
            context,
            LoginTheme(),
            context.getString(R.string.wp_login_remove_org_button),
            context.getString(R.string.wp_login_remove_org_confirmation_message, orgName),
            true
        )

        builder.setNegativeButton(context.getString(R.string.wp_generic_cancel), null)
        // Nothing is removed until the positive button is pressed. Then the organization is
        // removed (an empty id if orgId is null), and the favorite-orgs change is broadcast so
        // listeners can refresh.
        builder.setPositiveButton(context.getString(R.string.wp_login_remove_org_button_confirm)) { _, _ ->
            myChartRefComponentAPI.removeOrganization(context, org.orgId ?: "")
            BroadcastManager.sendBroadcast(
                context,
                "com.brivitra.patientengagement.authentication.broadcast.LoginFragment#ACTION_CHANGE_FAVORITE_ORGS"
            )
        }
        builder.show(fragmentManager, null)
    }

    /**
     * Rebuilds only the login method list and the availability, biometric and passcode flags;
     * every other field is left untouched. Unlike setOrganization, it does not normalize null
     * names or uris. Those were already set to empty strings in place if setOrganization ran on
     * the same method objects.
     */
    private fun recalculateSecondaryLoginMethods(context: Context) {
        val org = organization ?: return

        // Methods flagged by shouldHideSamlLoginMethod are dropped, so the list can be shorter
        // than org.loginMethods.
        val loginMethods = org.loginMethods.mapNotNull { loginMethod ->
            if (SamlLoginActivity.shouldHideSamlLoginMethod(loginMethod)) {
                return@mapNotNull null
            } else {
                LoginMethodModel(
                    loginMethod.getIcon(context),
                    loginMethod.name,
                    {
                            ctx -> PreloginDeeplinkManager.handleDeeplink(ctx, org, loginMethod.uri)
                    },
                    if (SamlLoginActivity.isUriForInternalSaml(Uri.parse(loginMethod.uri)) || SSOLoginActivity.isUriForInternalOidcLogin(loginMethod.uri)) {
                        ButtonTone.POSITIVE
                    } else {
                        ButtonTone.NEUTRAL
                    }
                )
            }
        }

        _uiState.update {
            it.copy(
                loginMethods = loginMethods,
                areOtherLoginMethodsAvailable = org.areOtherLoginMethodsAvailable(context) &&
                        org.phonebookEntry!!.isUsernamePasswordLoginEnabled(),
                hasBiometricsSetUp = org.phonebookEntry?.isBiometricLoginEnabled(context) ?: false,
                hasPasscodeSetUp = org.phonebookEntry?.isPasscodeLoginEnabled() ?: false
            )
        }
    }

    fun setOrganization(context: Context, organization: OrganizationLogin) {
        // Stored before the hosting API check. If that API is missing, the handlers still see the
        // organization but the UI state keeps its old values.
        this.organization = organization
        val authenticationHostingApi =
            getAuthHostingApi() ?: return

        // name and uri are written back onto the organization's own method objects, so later reads
        // see empty strings where the data had nulls.
        val loginMethods = organization.loginMethods.mapNotNull { loginMethod ->
            loginMethod.name = loginMethod.name ?: ""
            loginMethod.uri = loginMethod.uri ?: ""
            if (SamlLoginActivity.shouldHideSamlLoginMethod(loginMethod)) {
                return@mapNotNull null
            } else {
                LoginMethodModel(
                    loginMethod.getIcon(context),
                    loginMethod.name ?: "",
                    { ctx -> PreloginDeeplinkManager.handleDeeplink(ctx, organization, loginMethod.uri) },
                    if (SamlLoginActivity.isUriForInternalSaml(Uri.parse(loginMethod.uri)) || SSOLoginActivity.isUriForInternalOidcLogin(loginMethod.uri)) {
                        ButtonTone.POSITIVE
                    } else {
                        ButtonTone.NEUTRAL
                    }
                )
            }
        }
        // Features map one to one with no filtering, unlike login methods. populateMissingInfo
        // supplies any missing name, uri or icon.
        val loginFeatures = organization.loginFeatures.map { feature ->
            val updatedFeature = LoginHelper.populateMissingInfo(context, feature)
            // Icon fallback order: the icon after populateMissingInfo, then the feature's own
            // icon, then the question-mark drawable. Name and uri come from the populated feature.
            val icon = updatedFeature.getIcon(context)
                ?: feature.icon
                ?: LocalImageDataSource(context, R.drawable.wp_circle_with_question_mark)
            LoginFeatureModel(
                icon,
                updatedFeature.name ?: "",
                { ctx ->
                    val uri = updatedFeature.uri ?: ""
                    PreloginDeeplinkManager.handleDeeplink(ctx, organization, uri)
                }
            )
        }
        // Null when the banner text is null or blank. Inside onSelected, it is the Context passed
        // at tap time, not the banner text.
        val bannerInfo = organization.getInfoBannerText(context)?.takeIf { it.isNotBlank() }?.let {
            BannerInfoModel(
                it,
                organization.hasMoreInfo(),
                organization.isBannerWarning(),
                {
                    if (organization.hasMoreInfo()) {
                        PreloginDeeplinkManager.handleDeeplink(it, organization, organization.moreInfoEpicHttp)
                    }
                }
            )
        }

        // Prefills the username field with the stored value, or an empty string if nothing is
        // stored.
        var prepopulatedUsername = organization.phonebookEntry!!.getStoredUsername() ?: ""
        // The same isRememberUsernameDisabled() condition decides, negated, the last argument
        // passed to performUsernamePasswordLogin in onCredentialLoginSelected.
        if (getMyChartRefComponentAPI()?.isRememberUsernameDisabled() == true) {
            organization.phonebookEntry!!.clearStoredUsername()
            prepopulatedUsername = ""
        }

        // One update sets the whole card at once. usernameLabel and passwordLabel stay empty
        // unless the organization has custom labels. A blank label makes onCredentialLoginSelected
        // name the field with the default string resource in its toast.
        _uiState.update {
            it.copy(
                areOtherLoginMethodsAvailable = organization.areOtherLoginMethodsAvailable(context) &&
                        organization.phonebookEntry!!.isUsernamePasswordLoginEnabled(),
                loginMethods = loginMethods,
                orgLogoImageSource = organization.getOrgLogo(context),
                orgName = organization.phonebookEntry?.organizationName ?: "",
                myChartBrandName = organization.phonebookEntry?.myChartBrandName ?: "",
                showCovidWidget = RestrictedAccessTokens.hasToken(
                    IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus,
                    organization.orgId
                ),
                theme = organization.getLoginTheme(context),
                covidLiveModel = organization.preloginCovidLiveModel,
                phonebookEntry = organization.phonebookEntry,
                canLaunchSignUp = authenticationHostingApi.canLaunchSignUpWorkflow(
                    organization.phonebookEntry
                ),
                canLaunchForgotUsernameWorkflow = authenticationHostingApi.canLaunchForgotUsernameWorkflow(
                    context,
                    organization.phonebookEntry
                ),
                canLaunchForgotPasswordWorkflow = authenticationHostingApi.canLaunchForgotPasswordWorkflow(
                    context,
                    organization.phonebookEntry
                ),
                loginFeatures = loginFeatures,
                bannerInfo = bannerInfo,
                hasBiometricsSetUp = organization.phonebookEntry?.isBiometricLoginEnabled(context) ?: false,
                hasPasscodeSetUp = organization.phonebookEntry?.isPasscodeLoginEnabled() ?: false,
                hasSupportOptions = organization.hasSupportOptions(),
                loginOption = getLoginOption(organization, context),
                usernameLabel = if (organization.hasCustomUsernameLabel()) {
                    organization.getUsernameText(context)
                } else {
                    ""
                },
                passwordLabel = if (organization.hasCustomPasswordLabel()) {
                    organization.getPasswordText(context)
                } else {
                    ""
                },
                username = prepopulatedUsername,
            )
        }
    }

    /**
     * Fields are checked in order, and only the first empty one produces a toast. Example: if both
     * are blank, only the username toast appears. isBlank treats whitespace-only input as empty.
     */
    fun onCredentialLoginSelected(context: Context) {
        val username = uiState.value.username
        if (username.isBlank()) {
            showEmptyFieldToast(context, uiState.value.usernameLabel.ifBlank { context.getString(R.string.wp_login_username) })
            return
        }

        val password = uiState.value.password
        if (password.isBlank()) {
            showEmptyFieldToast(context, uiState.value.passwordLabel.ifBlank { context.getString(R.string.wp_login_password) })
            return
        }

        // The organization is passed as is, even if it is null. The last argument is true unless
        // remember-username is reported disabled, so a missing component API also gives true.
        LoginHelper.performUsernamePasswordLogin(
            organization,
            uiState.value.username,
            uiState.value.password,
            getMyChartRefComponentAPI()?.isRememberUsernameDisabled() != true
        )
    }

    /**
     * fieldName is substituted into the wp_login_empty_field message.
     */
    private fun showEmptyFieldToast(context: Context, fieldName: String) {
        ToastUtil.makeToast(
            context,
            context.getString(R.string.wp_login_empty_field, fieldName),
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Goes straight to the hosting application instance and uses the theme held in the UI state.
     */
    fun launchSignUp(context: Context) {
        val org = organization ?: return
        IAuthenticationComponentHostingApplication.getInstance()?.launchSignUpWorkflow(
            context,
            org.phonebookEntry,
            uiState.value.theme
        )
    }

    /**
     * Recalculation runs first so the flags and methods in the state are current when the new
     * login option is stored.
     */
    fun updateLoginOption(context: Context) {
        recalculateSecondaryLoginMethods(context)
        _uiState.update {
            it.copy(loginOption = getLoginOption(organization, context))
        }
    }

    fun scrollToTop() {
        // AndroidUiDispatcher.Main supplies the frame clock that the animateScrollTo animation
        // runs on.
        viewModelScope.launch(AndroidUiDispatcher.Main) {
            uiState.value.scrollState.animateScrollTo(0)
        }
    }

    /**
     * Sets the view directly, with no availability check and no focus change.
     */
    fun setLoginOption(loginOption: OrganizationCardFragment.LoginOption) {
        _uiState.update { it.copy(loginOption = loginOption) }
    }

    /**
     * Flipping triggerLoginAccessibilityFocus makes each call emit a distinct state, even when
     * usernameAccessibilityFocused is already false.
     */
    private fun setSecondaryLoginAccessibilityFocused() {
        viewModelScope.launch(AndroidUiDispatcher.Main) {
            _uiState.update {
                it.copy(
                    usernameAccessibilityFocused = false,
                    triggerLoginAccessibilityFocus = !it.triggerLoginAccessibilityFocus
                )
            }
        }
    }

    /**
     * Same toggle as the secondary variant, but it moves focus to the username field.
     */
    private fun setUsernameAccessibilityFocused() {
        viewModelScope.launch(AndroidUiDispatcher.Main) {
            _uiState.update {
                it.copy(
                    usernameAccessibilityFocused = true,
                    triggerLoginAccessibilityFocus = !it.triggerLoginAccessibilityFocus
                )
            }
        }
    }
}
