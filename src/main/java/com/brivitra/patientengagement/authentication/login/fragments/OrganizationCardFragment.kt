/*
 * Shows the login card for one organization in Compose and routes every way of signing in to that
 * organization: biometrics, passcode, username and password, SAML or SSO results, post-signup
 * tokens and pre-login deeplinks. The organization is looked up by the id stored in the fragment
 * arguments, through the activity-scoped LoginLiveModel. The fragment-scoped
 * OrganizationCardViewModel holds the UI state that the composable collects, and most card actions
 * are sent back to it. onCreate registers an update listener and seeds the view model, and
 * onDestroy removes that listener. A biometric prompt requested while the fragment's state is
 * saved is held back until onResume.
 */
package com.brivitra.patientengagement.authentication.login.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.biometric.BiometricPrompt
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication
import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.authentication.login.activities.SSOLoginActivity
import com.brivitra.patientengagement.authentication.login.activities.SamlLoginActivity
import com.brivitra.patientengagement.authentication.login.models.LoginLiveModel
import com.brivitra.patientengagement.authentication.login.models.OrganizationCardViewModel
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin
import com.brivitra.patientengagement.authentication.login.utilities.BiometricUtils
import com.brivitra.patientengagement.authentication.login.utilities.IOrganizationUpdateListener
import com.brivitra.patientengagement.authentication.login.utilities.LoginHelper
import com.brivitra.patientengagement.authentication.login.utilities.PreloginDeeplinkManager
import com.brivitra.patientengagement.authentication.login.views.OrganizationCard
import com.brivitra.patientengagement.core.component.util.getMyChartRefComponentAPI
import com.brivitra.patientengagement.core.utilities.AlertUtil
import com.brivitra.patientengagement.core.utilities.ToastUtil

/**
 * Fragment for displaying the login view for a particular organization.
 */
class OrganizationCardFragment : Fragment(), EnterPasscodeDialogFragment.IPasscodeListener {
    /**
     * Various login options that are available for login.
     */
    enum class LoginOption {
        /**
         * The user should be directed to a secondary login mechanism:
         * Biometric, Passcode, or Authenticated URI login methods.
         */
        SECONDARY,

        /**
         * Show the user-name password login.
         */
        USERNAME_PASSWORD,

        /**
         * Hide all the option for the login.
         */
        HIDE_ALL
    }

    /**
     * Scoped to this fragment, so each organization card has its own UI state. The loginOption in
     * that state also decides whether onLoginMethodsChanged recalculates anything.
     */
    private val viewModel: OrganizationCardViewModel by viewModels()
    /**
     * Scoped to the hosting activity, so every card on the screen shares one set of organizations
     * and one set of update listeners.
     */
    private val loginModel: LoginLiveModel by viewModels(ownerProducer = { requireActivity() })
    /**
     * Sends each updated organization into the view model. While the fragment has no context the
     * update is dropped, not queued.
     */
    private val organizationUpdateListener = IOrganizationUpdateListener {
        context?.let { context ->
            viewModel.setOrganization(context, it)
        }
    }

    /**
     * Looked up again on every access instead of being cached. It is null when loginModel has no
     * entry for orgId, and most methods below return early in that case.
     */
    private val organization: OrganizationLogin?
        get() = loginModel.getOrganization(orgId)

    /**
     * Set by onBiometricsSelected when it is called after the state was saved. onResume reads it
     * once and clears it.
     */
    private var hasPendingBiometricPrompt = false

    /**
     * Get the current organization id.
     */
    val orgId: String
        get() = arguments?.getString(KEY_ORG_ID) ?: ""

    /**
     * Scroll to the top of the org card.
     */
    fun scrollToTop() {
        viewModel.scrollToTop()
    }

    /**
     * Toggle the current organization into edit mode.
     */
    fun toggleEditMode(editMode: Boolean) {
        viewModel.setEditMode(editMode)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If the organization or the context is missing, onCreate returns before the update
        // listener, the view-model seed and the passcode attach listener are set up.
        val organization = organization ?: return
        val context = context ?: return

        loginModel.addListener(organization, organizationUpdateListener)
        viewModel.setOrganization(context, organization)

        // Wires each EnterPasscodeDialogFragment as it attaches to the child manager. This
        // includes dialogs the manager restores on its own, so passcode results always come back
        // to this fragment.
        childFragmentManager.addFragmentOnAttachListener { _, fragment ->
            (fragment as? EnterPasscodeDialogFragment)?.setOnPasscodeListener(this@OrganizationCardFragment)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // No view is created while the fragment is detached from a context.
        val context = context ?: return null

        return ComposeView(context).apply {
            setContent {
                // collectAsState recomposes the card on each new uiState emission.
                val uiState by viewModel.uiState.collectAsState()

                // The card holds no login state of its own. It gets every value from uiState and
                // hands every action back to the view model or to this fragment. Biometric login
                // goes through the fragment because the prompt needs the fragment and its
                // saved-state check.
                OrganizationCard(
                    canChangeMode = uiState.areOtherLoginMethodsAvailable,
                    bannerInfoModel = uiState.bannerInfo,
                    canLaunchForgotUsernameWorkflow = uiState.canLaunchForgotUsernameWorkflow,
                    canLaunchForgotPasswordWorkflow = uiState.canLaunchForgotPasswordWorkflow,
                    canSignUp = uiState.canLaunchSignUp,
                    covidCardModel = uiState.covidLiveModel,
                    editMode = uiState.editMode,
                    handleChangeMode = viewModel::handleChangeMode,
                    hasBiometricsSetUp = uiState.hasBiometricsSetUp,
                    hasPasscodeSetUp = uiState.hasPasscodeSetUp,
                    hasSupportOptions = uiState.hasSupportOptions,
                    launchSignUp = viewModel::launchSignUp,
                    loginFeatures = uiState.loginFeatures,
                    loginMethods = uiState.loginMethods,
                    loginOption = uiState.loginOption,
                    myChartBrandName = uiState.myChartBrandName,
                    onBiometricLoginSelected = { onBiometricsSelected() },
                    onCredentialLoginSelected = viewModel::onCredentialLoginSelected,
                    onForgotUsernameSelected = viewModel::onForgotUsernameSelected,
                    onForgotPasswordSelected = viewModel::onForgotPasswordSelected,
                    onNeedHelpSelected = { viewModel.onNeedHelpSelected(childFragmentManager) },
                    onPasscodeSelected = { viewModel.onPasscodeSelected(it, childFragmentManager) },
                    onRemoveOrgSelected = { ctx, orgName ->
                        viewModel.onRemoveOrgSelected(
                            ctx,
                            childFragmentManager,
                            orgName
                        )
                    },
                    orgImageDataSource = uiState.orgLogoImageSource,
                    orgName = uiState.orgName,
                    password = uiState.password,
                    passwordLabel = uiState.passwordLabel,
                    phonebookEntry = uiState.phonebookEntry,
                    scrollState = uiState.scrollState,
                    setPassword = viewModel::setPassword,
                    setUsername = viewModel::setUsername,
                    showCovidStatus = uiState.showCovidWidget,
                    theme = uiState.theme,
                    username = uiState.username,
                    usernameLabel = uiState.usernameLabel,
                    usernameAccessibilityFocused = uiState.usernameAccessibilityFocused,
                    triggerLoginAccessibilityFocus = uiState.triggerLoginAccessibilityFocus
                )
            }
        }
    }

    /**
     * Performs the selected login after a post signup token is returned.
     */
    fun performPostSignupLogin(data: Intent?) {
        // A post-signup login needs a non-blank org id and a non-blank token. The org id must also
        // match this card, ignoring case, so "ABC" from the intent matches an orgId of "abc". Any
        // other result is ignored.
        if (data == null) return
        val context = context ?: return
        val organization = organization ?: return

        val authOrganizationId =
            data.getStringExtra("IAuthenticationComponentAPI#EXTRA_POST_SIGNUP_AUTH_ORG_ID")
        val authToken =
            data.getStringExtra("IAuthenticationComponentAPI#EXTRA_POST_SIGNUP_AUTH_TOKEN")
        val authDeepLinkUrl =
            data.getStringExtra("IAuthenticationComponentAPI#EXTRA_POST_SIGNUP_AUTH_DEEP_LINK_URL")

        if (authOrganizationId != null && authOrganizationId.isNotBlank() &&
            authToken != null && authToken.isNotBlank() &&
            organization.orgId.equals(authOrganizationId, true)
        ) {
            val hostingApplication = IAuthenticationComponentHostingApplication.getInstance()
            // The deep link is pended only when it is non-blank and a hosting application exists.
            // The token login below runs whether or not a deep link was pended.
            if (authDeepLinkUrl != null && authDeepLinkUrl.isNotBlank() && hostingApplication != null) {
                hostingApplication.pendPostSignupDeepLink(context, authDeepLinkUrl)
            }
            LoginHelper.performOAuthTokenLogin(organization, authToken)
        }
    }

    /**
     * Performs the SAML login for this organization, extracting the data from the given [data].
     */
    fun performSAMLLogin(data: Intent?) {
        if (data == null) return
        val organization = organization ?: return

        val ssoOrganizationId =
            data.getStringExtra("SSOLoginActivity#EXTRA_SSO_LOGIN_ORG_ID")
        val ssoUsername =
            data.getStringExtra("SSOLoginActivity#EXTRA_SSO_LOGIN_USERNAME")
        val ssoToken =
            data.getStringExtra("SSOLoginActivity#EXTRA_SSO_LOGIN_LUCY_TOKEN")
        val ssoOAuthToken =
            data.getStringExtra("SSOLoginActivity#EXTRA_SSO_LOGIN_OAUTH_TOKEN")

        // Only results for this card's organization, with the id compared ignoring case, are acted
        // on.
        if (ssoOrganizationId != null && ssoOrganizationId.isNotBlank() &&
            organization.orgId.equals(ssoOrganizationId, true)
        ) {
            // A session token takes priority over an OAuth token. When both are present only
            // ssoToken is used, and when neither is present nothing happens. ssoUsername is passed
            // through even if it is null.
            if (ssoToken != null && ssoToken.isNotBlank()) {
                LoginHelper.performTokenLogin(organization, ssoUsername, ssoToken, false)
            } else if (ssoOAuthToken != null && ssoOAuthToken.isNotBlank()) {
                LoginHelper.performOAuthTokenLogin(organization, ssoOAuthToken)
            }
        }
    }

    /**
     * Cause the view model to start the sign up workflow.
     */
    fun launchSignUp() {
        context?.let { viewModel.launchSignUp(it) }
    }

    /**
     * Called when the login methods have changed for this organization.
     */
    fun onLoginMethodsChanged(forceRecalculate: Boolean = false) {
        // The option is recalculated only while the card is on SECONDARY, unless forceRecalculate
        // is set. A card already showing username and password, or hiding all options, keeps its
        // current state.
        if ((viewModel.uiState.value.loginOption == LoginOption.SECONDARY) || forceRecalculate) {
            context?.let { viewModel.updateLoginOption(it) }
        }
    }

    /**
     * Called to process the result from firing off the pre-login deeplink.
     * @param data the data returned from the pre-login deeplink.
     */
    fun onHandlePreLoginResult(data: Intent) {
        val organization = organization ?: return
        val context = context ?: return

        // Results meant for another organization's card are ignored.
        if (organization.orgId != data.getStringExtra(EXTRA_ORG_ID)) {
            return
        }

        when {
            // The branches are checked in order: passcode, biometric, username/password, then
            // custom. Each launch flag also needs its method to be enabled. For example, a
            // passcode flag with passcode login disabled falls through to test the biometric flag.
            data.getBooleanExtra(EXTRA_LAUNCH_PASSCODE, false) && organization.phonebookEntry.isPasscodeLoginEnabled() -> {
                // passcode
                viewModel.onPasscodeSelected(context, childFragmentManager)
            }

            data.getBooleanExtra(EXTRA_LAUNCH_BIOMETRIC, false) && organization.phonebookEntry.isBiometricLoginEnabled(context) -> {
                // biometrics
                onBiometricsSelected()
            }

            data.getBooleanExtra(EXTRA_LAUNCH_USERNAME_PASSWORD, false) && organization.phonebookEntry.isUsernamePasswordLoginEnabled() -> {
                // switch to username & password
                viewModel.setLoginOption(LoginOption.USERNAME_PASSWORD)
            }

            data.getBooleanExtra(EXTRA_LAUNCH_CUSTOM_LOGIN, false) && data.hasExtra(EXTRA_CUSTOM_LOGIN_URI) -> {
                // The custom URI is launched only if it matches one of this organization's login
                // methods. The matched method's uri is used, and a URI that matches nothing is
                // ignored.
                organization.getLoginMethodMatch(data.getStringExtra(EXTRA_CUSTOM_LOGIN_URI))?.let {
                    handlePreLoginDeeplink(it.uri)
                }
            }
        }
    }

    override fun onPasscodeOutOfAttempts() {
        val context = context ?: return

        // Shows an alert with only a message and a positive button, hosted by the child fragment
        // manager.
        val alert = AlertUtil.createFragment(
            context,
            null,
            null,
            resources.getString(R.string.wp_login_alert_passcode_wrong_no_more_tries),
            true
        )
        alert.setPositiveButton(context, null)
        alert.show(childFragmentManager, null)
        // Recalculated after the passcode runs out of attempts so the card can move away from the
        // passcode option.
        viewModel.updateLoginOption(context)
    }

    override fun onPasscodeSuccess(deviceTokenUsername: String, deviceToken: String) {
        // Passes the credentials from the passcode dialog to device-token login with false. The
        // biometric path passes true.
        LoginHelper.performDeviceTokenLogin(organization, deviceTokenUsername, deviceToken, false)
    }

    override fun onResume() {
        super.onResume()

        if (hasPendingBiometricPrompt) {
            // Cleared before the retry. During onResume the state is not saved, so
            // onBiometricsSelected shows the prompt instead of deferring it again.
            hasPendingBiometricPrompt = false
            onBiometricsSelected()
        }
    }

    override fun onDestroy() {
        // Balances the addListener call in onCreate.
        loginModel.removeListener(organizationUpdateListener)
        super.onDestroy()
    }

    private fun onBiometricsSelected() {
        // Instead of showing the prompt while the fragment's state is saved, the request is
        // recorded and replayed in onResume.
        if (isStateSaved) {
            hasPendingBiometricPrompt = true
            return
        }
        val organization = organization ?: return

        // The callback below turns each prompt outcome into an alert, a change of login option or
        // a device-token login.
        BiometricUtils.showBiometricPrompt(
            this,
            organization.phonebookEntry.myChartBrandName,
            object : BiometricUtils.IOnBiometricLogin {
                override fun onBiometricsChanged() {
                    // A change in enrolled biometrics takes the same path as lockout, so biometric
                    // login is turned off for this organization.
                    onBiometricsError(R.string.wp_login_new_alert_biometric_changed_error)
                }

                // A generic failure only shows an alert. Biometric login stays enabled and the
                // login option is not recalculated.
                override fun onFailure() {
                    val context = context ?: return
                    val alert = AlertUtil.createFragment(
                        context,
                        null,
                        null,
                        resources.getString(R.string.wp_login_biometric_unknown_error),
                        true
                    )
                    alert.setPositiveButton(context, null)
                    alert.show(childFragmentManager, null)
                }

                override fun onMaxAttempts() {
                    onBiometricsError(R.string.wp_login_alert_biometric_max_attempts_error)
                }

                override fun onPermanentLockout() {
                    onBiometricsError(R.string.wp_login_alert_biometric_permanent_lockout)
                }

                // Shared by the changed, max-attempts and permanent-lockout outcomes. It disables
                // biometric login for this org, shows the given message and recalculates the login
                // option so the card moves to another method. If the context or the component API
                // is missing, it returns with no alert and nothing disabled.
                fun onBiometricsError(stringResource: Int) {
                    val context = context ?: return
                    val applicationComponent = getMyChartRefComponentAPI() ?: return
                    // Uses the organization captured when the prompt was shown, so the org id here
                    // cannot be null.
                    applicationComponent.disableBiometricLogin(context, organization.orgId)
                    val alert = AlertUtil.createFragment(
                        context,
                        null,
                        null,
                        resources.getString(stringResource),
                        true
                    )
                    alert.setPositiveButton(context, null)
                    alert.show(childFragmentManager, null)
                    viewModel.updateLoginOption(context)
                }

                override fun onSuccess(result: BiometricPrompt.AuthenticationResult) {
                    // Without a hosting application, a successful authentication does not lead to
                    // any login.
                    val hostingApplication =
                        IAuthenticationComponentHostingApplication.getInstance()
                            ?: return
                    val cryptoObject = result.cryptoObject
                    if (cryptoObject == null) {
                        // Treat a missing crypto object as a change in the enrolled biometrics
                        onBiometricsChanged()
                        return
                    }

                    // The org id is the key for both the stored username and the biometric token.
                    // The cipher from the authenticated crypto object is handed over when the
                    // token is fetched, and true marks this as a biometric login.
                    val organizationTokenKey = organization.orgId
                    LoginHelper.performDeviceTokenLogin(
                        organization,
                        hostingApplication.getDeviceTokenLoginUsername(organizationTokenKey),
                        hostingApplication.getDeviceBiometricLoginToken(
                            organizationTokenKey,
                            cryptoObject.cipher
                        ),
                        true
                    )
                }
            },
            organization.orgId
        )
    }

    private fun handlePreLoginDeeplink(preLoginDeeplink: String) {
        // Passes the current activity and the organization as they stand to
        // PreloginDeeplinkManager.
        PreloginDeeplinkManager.handleDeeplink(
            activity, organization,
            preLoginDeeplink
        )
    }

    /**
     * Methods with no uri and SAML logout URIs are removed before counting. For example, a logout
     * URI plus "x" leaves one entry, "x", which is returned unless it is an external SAML or
     * external OIDC URI. Zero or two or more usable URIs give null.
     */
    private fun selectLoginMethodUri(organization: OrganizationLogin): String? {
        val loginMethods =
            organization.loginMethods.mapNotNull { it.uri }
                .filterNot { SamlLoginActivity.isUriForSamlLogout(it) }

        if (loginMethods.size != 1) {
            return null
        }

        val uri = loginMethods[0]
        return when {
            // Logout URIs were already filtered out above
            SamlLoginActivity.isUriForExternalSaml(uri) -> {
                null
            }

            SSOLoginActivity.isUriForExternalOidcLogin(uri) -> {
                null
            }

            else -> {
                uri
            }
        }
    }

    /**
     * Attempts to start a login option for [org] if applicable.
     * A login method URI is only started if it is the single usable one.
     */
    fun autoStartLogin(org: OrganizationLogin, showLoginToAccessFeatureToast: Boolean) {
        // The methods are tried in priority order: biometric, then passcode, then
        // username/password, then a single usable login URI. With username/password nothing is
        // launched, and a toast is shown only when asked for. Nothing happens when the
        // organization has no phonebook entry or the fragment has no context.
        val phonebookEntry = org.phonebookEntry ?: return
        val context: Context = context ?: return

        if (phonebookEntry.isBiometricLoginEnabled(context)) {
            // biometric login is available
            onBiometricsSelected()
        } else if (phonebookEntry.isPasscodeLoginEnabled()) {
            // passcode login is available
            viewModel.onPasscodeSelected(context, childFragmentManager)
        } else if (phonebookEntry.isUsernamePasswordLoginEnabled()) {
            // username & password login is available
            if (showLoginToAccessFeatureToast) {
                val toast = ToastUtil.makeToast(
                    context,
                    R.string.wp_login_deep_link_prompt_message,
                    Toast.LENGTH_SHORT
                )
                toast.show()
            }
        } else {
            // Start the single usable login method, if there is one
            val authenticatedUri = selectLoginMethodUri(org)
            // Starts the URI only when selectLoginMethodUri found exactly one non-blank usable
            // URI.
            if (!authenticatedUri.isNullOrBlank()) {
                handlePreLoginDeeplink(authenticatedUri)
            }
        }
    }

    companion object {
        /**
         * The argument key that orgId reads back. It is written by getInstance.
         */
        const val KEY_ORG_ID = "Org_Id"
        private const val KEY_FIRST_ORG = "First_Org"
        /**
         * Extras read by onHandlePreLoginResult. EXTRA_ORG_ID selects the card, and each launch
         * flag picks a login method.
         */
        const val EXTRA_ORG_ID = "OrganizationCardFragment#EXTRA_ORG_ID"
        const val EXTRA_LAUNCH_PASSCODE = "OrganizationCardFragment#EXTRA_LAUNCH_PASSCODE"
        const val EXTRA_LAUNCH_BIOMETRIC = "OrganizationCardFragment#EXTRA_LAUNCH_BIOMETRIC"
        const val EXTRA_LAUNCH_USERNAME_PASSWORD = "OrganizationCardFragment#EXTRA_LAUNCH_USERNAME_PASSWORD"
        const val EXTRA_LAUNCH_CUSTOM_LOGIN = "OrganizationCardFragment#EXTRA_LAUNCH_CUSTOM_LOGIN"
        const val EXTRA_CUSTOM_LOGIN_URI = "OrganizationCardFragment#EXTRA_CUSTOM_LOGIN_URI"

        /**
         * Gets an instance of this fragment to display the given [org]. The [isFirstOrg]
         * flag is stored in the fragment's arguments.
         */
        @JvmStatic
        fun getInstance(org: OrganizationLogin, isFirstOrg: Boolean): OrganizationCardFragment {
            // The organization is stored in the arguments only by its id, so every later lookup
            // goes through loginModel. If the id is not found there, the fragment stays inert.
            val fragment = OrganizationCardFragment()
            val arguments = Bundle().apply {
                putString(KEY_ORG_ID, org.orgId)
                putBoolean(KEY_FIRST_ORG, isFirstOrg)
            }
            fragment.arguments = arguments
            return fragment
        }
    }
}
