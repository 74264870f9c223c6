/*
 * Renders one organization's login card in Compose: a header, then either the login controls or,
 * in edit mode, a single remove-organization button. The login area cross-fades between the
 * credential fields, the secondary login options and an empty state, keyed on the login option. A
 * change-mode link under it takes its text from getChangeModeString. The caller owns all state:
 * field values, scroll position and flags come in as parameters, and each user action goes back
 * through a callback, most of which are given the current Context. Three previews show the
 * credential, secondary and edit-mode layouts with sample data.
 */
package com.brivitra.patientengagement.authentication.login.views

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import androidx.appcompat.content.res.AppCompatResources
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.authentication.login.fragments.OrganizationCardFragment.LoginOption
import com.brivitra.patientengagement.authentication.login.models.OrganizationCardViewModel.BannerInfoModel
import com.brivitra.patientengagement.authentication.login.models.OrganizationCardViewModel.LoginFeatureModel
import com.brivitra.patientengagement.authentication.login.models.OrganizationCardViewModel.LoginMethodModel
import com.brivitra.patientengagement.core.compose.PreviewTheme
import com.brivitra.patientengagement.core.compose.button.CoreButton
import com.brivitra.patientengagement.core.images.IImageDataSource
import com.brivitra.patientengagement.core.images.LocalImageDataSource
import com.brivitra.patientengagement.core.model.LiveModel
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.ui.buttons.ButtonPriority
import com.brivitra.patientengagement.core.ui.buttons.ButtonTone
import com.brivitra.patientengagement.core.ui.buttons.CoreButton
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil
import kotlinx.coroutines.launch

/**
 * Milliseconds used for both the fade-in and the fade-out, so switching login options cross-fades
 * over 300 ms.
 */
private const val AnimationDuration = 300

/**
 * Stateless: it keeps no state of its own beyond a coroutine scope. editMode picks between two
 * branches that never appear together. Callbacks typed (Context) -> Unit are either passed
 * straight down or wrapped in lambdas that supply the context captured here, so the child
 * containers can use the simpler () -> Unit form.
 */
@Composable
fun OrganizationCard(
  canChangeMode: Boolean, bannerInfoModel: BannerInfoModel?,
  canLaunchForgotUsernameWorkflow: Boolean, canLaunchForgotPasswordWorkflow: Boolean,
  canSignUp: Boolean, covidCardModel: LiveModel?,
  editMode: Boolean, handleChangeMode: (Context) -> Unit,
  hasBiometricsSetUp: Boolean, hasPasscodeSetUp: Boolean,
  hasSupportOptions: Boolean, launchSignUp: (Context) -> Unit,
  loginFeatures: List<LoginFeatureModel>, loginMethods: List<LoginMethodModel>,
  loginOption: LoginOption, myChartBrandName: String,
  onBiometricLoginSelected: () -> Unit, onCredentialLoginSelected: (Context) -> Unit,
  onForgotUsernameSelected: (Context) -> Unit, onForgotPasswordSelected: (Context) -> Unit,
  onNeedHelpSelected: () -> Unit, onPasscodeSelected: (Context) -> Unit,
  onRemoveOrgSelected: (Context, String) -> Unit, orgImageDataSource: IImageDataSource?,
  orgName: String, password: String, passwordLabel: String, phonebookEntry: IPEPhonebookEntry?,
  scrollState: ScrollState, setPassword: (String) -> Unit, setUsername: (String) -> Unit,
  showCovidStatus: Boolean, theme: IPETheme, username: String, usernameLabel: String,
  usernameAccessibilityFocused: Boolean, triggerLoginAccessibilityFocus: Boolean
) {
  // Read once per composition. It is captured by every wrapped callback and used to look up
  // strings and drawables below.
  val context = LocalContext.current
  // Used by the change-mode button to scroll back to the top of the card
  val coroutineScope = rememberCoroutineScope()
  // Scrolls with the caller's ScrollState. The change-mode link resets this same state to 0, so
  // the caller and the link share one scroll position.
  Column(modifier = Modifier.verticalScroll(scrollState)) {
    // The 4 dp padding comes before the 4 dp shadow, which leaves room for the shadow to show
    // around the white 18 dp rounded card. The shadow and the background use the same shape, so
    // their corners line up.
    Column(
      modifier = Modifier
        .fillMaxWidth()
        .wrapContentHeight(Alignment.Top)
        .padding(4.dp)
        .shadow(4.dp, RoundedCornerShape(18.dp))
        .background(Color.White, RoundedCornerShape(18.dp))
    ) {
      // Shown in both modes. editMode is passed in so the header can vary between login and edit
      // layouts.
      OrganizationCardHeader(
        bannerInfoModel,
        orgImageDataSource,
        myChartBrandName,
        editMode, theme
      )
      // Everything in this block is left out in edit mode. The check below on editMode is its
      // exact opposite, so only one of the two sections is ever composed.
      if (!editMode) {
        // main content such as password and username fields, and sign-up container
        AnimatedContent(
          modifier = Modifier.fillMaxWidth(),
          transitionSpec = {
            ContentTransform(
              fadeIn(tween(AnimationDuration)),
              fadeOut(tween(AnimationDuration))
            )
          },
          targetState = loginOption,
          label = "editMode fade"
        ) { currentOption ->
          when (currentOption) {
            // The username and password come from the caller, and edits are reported through
            // setUsername and setPassword, so the fields show whatever the caller holds. The
            // forgot-username and forgot-password callbacks keep their Context parameter. The
            // login action gets the captured context.
            LoginOption.USERNAME_PASSWORD -> {
              UsernameAndPasswordContainer(
                usernameLabel = usernameLabel,
                username = username,
                setUsername = setUsername,
                passwordLabel = passwordLabel,
                password = password,
                setPassword = setPassword,
                onLoginSelected = { onCredentialLoginSelected(context) },
                usernameAccessibilityFocused = usernameAccessibilityFocused,
                focusUsernameOnStart = triggerLoginAccessibilityFocus,
                showForgotUsernameButton = canLaunchForgotUsernameWorkflow,
                showForgotPasswordButton = canLaunchForgotPasswordWorkflow,
                showContactAdmin = hasSupportOptions,
                onForgotUsernameSelected = onForgotUsernameSelected,
                onForgotPasswordSelected = onForgotPasswordSelected,
                onExtraSupportSelected = onNeedHelpSelected,
                theme = theme,
                modifier = Modifier
                  .fillMaxWidth()
                  .padding(horizontal = 24.dp),
              )
            }
            // autoFocus takes the same triggerLoginAccessibilityFocus flag that the credential
            // container receives as focusUsernameOnStart, so whichever container is visible gets
            // the focus request.
            LoginOption.SECONDARY -> {
              SecondaryLoginContainer(
                hasBiometric = hasBiometricsSetUp,
                hasPasscode = hasPasscodeSetUp,
                onBiometricLoginSelected = onBiometricLoginSelected,
                onPasscodeLoginSelected = { onPasscodeSelected(context) },
                loginMethods = loginMethods,
                autoFocus = triggerLoginAccessibilityFocus,
                theme = theme,
                modifier = Modifier
              )
            }
            // AnimatedContent still fades out the previous option's content, leaving an empty
            // area.
            LoginOption.HIDE_ALL -> {
              // Intentionally shows nothing
            }
          }
        }
        // The link is shown whenever canChangeMode is true, whatever the option. For HIDE_ALL its
        // text comes out as an empty string.
        if (canChangeMode) {
          // The scroll is launched and not awaited, so handleChangeMode runs straight away while
          // the scroll is still animating.
          CoreButton(
            modifier = Modifier
              .align(Alignment.CenterHorizontally)
              .fillMaxWidth()
              .padding(top = 12.dp)
              .padding(horizontal = 24.dp),
            onClick = {
              // With accessibility services on, scroll back to the top of the card first
              if (AccessibilityUtil.isAccessibilityEnabled(context)) {
                // animateScrollTo suspends, so it needs a coroutine. The scope comes from
                // rememberCoroutineScope and is cancelled when this composable leaves the
                // composition, which stops any scroll still running.
                coroutineScope.launch { scrollState.animateScrollTo(0) }
              }
              handleChangeMode(context)
            },
            priority = ButtonPriority.PRIMARY,
            type = CoreButton.ButtonType.LINK,
            text = getChangeModeString(context, loginOption, usernameLabel, passwordLabel),
            tone = ButtonTone.POSITIVE,
            theme = theme
          )
        }
        // Sits between the change-mode link, or the login content when there is no link, and the
        // action buttons.
        Spacer(modifier = Modifier.height(8.dp))
        // Always composed in login mode. The two flags decide which buttons it shows. fillMaxWidth
        // followed by wrapContentWidth takes the card's full width and then centers the content at
        // its own width, since wrapContentWidth defaults to horizontal centering.
        ActionButtonsContainer(
          hasSupportOptions = hasSupportOptions,
          canLaunchSignUp = canSignUp,
          onSignUpSelected = { launchSignUp(context) },
          onNeedHelpSelected = onNeedHelpSelected,
          theme = theme,
          modifier = Modifier
            .fillMaxWidth()
            .wrapContentWidth()
            .padding(horizontal = 16.dp)
            .padding(top = 16.dp)
        )
        // Both conditions must hold. The null check also smart-casts phonebookEntry to non-null
        // for the widget, while covidCardModel is passed through and may still be null.
        if (showCovidStatus && phonebookEntry != null) {
          PreLoginCovidStatusWidget(
            covidCardModel = covidCardModel,
            phonebookEntry = phonebookEntry,
            theme = theme,
            modifier = Modifier
              .padding(top = 8.dp)
          )
        }
        // Given the caller's feature list as is. An empty list simply gives the container nothing
        // to show.
        ExtraFeaturesContainer(
          loginFeatures = loginFeatures,
          theme = theme,
          modifier = Modifier
            .fillMaxWidth()
            .wrapContentWidth()
            .padding(top = 16.dp)
        )
      }
      // Edit mode shows only this destructive button. orgName is passed along with the context so
      // the callback knows which organization to remove.
      if (editMode) {
        CoreButton(
          modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 8.dp),
          onClick = { onRemoveOrgSelected(context, orgName) },
          priority = ButtonPriority.SECONDARY,
          type = CoreButton.ButtonType.STANDARD,
          text = stringResource(id = R.string.wp_login_remove_org_button),
          tone = ButtonTone.NEGATIVE,
          theme = theme,
          drawable = AppCompatResources.getDrawable(
            context, R.drawable.wp_icon_cancel
          )
        )
      }
    }
    // Empty box placed after the card inside the scrolling column. Its systemBarsPadding gives it
    // a size equal to the system bar insets, so the scrollable content ends that much past the
    // card.
    Box(modifier = Modifier.fillMaxSize().systemBarsPadding())
  }
}

/**
 * Credential layout with a warning banner and one extra feature. The labels are empty, but in this
 * mode the change-mode link uses the fixed "other options" string, so the labels do not affect it.
 */
@Preview
@Composable
fun PreviewOrganizationCardWithUsernamePasswordLogin() {
  // Drawables are fetched through LocalContext and wrapped in LocalImageDataSource so the card
  // gets image sources the same way it would at runtime.
  OrganizationCard(
    canChangeMode = true,
    bannerInfoModel =
    BannerInfoModel(
      bannerText = "The potion shop will be closed on Wednesday in honor of Odin",
      isBannerWarning = true
    ),
    canLaunchForgotUsernameWorkflow = true,
    canLaunchForgotPasswordWorkflow = true,
    canSignUp = true,
    covidCardModel = null,
    editMode = false,
    handleChangeMode = {},
    hasBiometricsSetUp = true,
    hasPasscodeSetUp = true,
    hasSupportOptions = true,
    launchSignUp = {},
    loginFeatures = listOf(
      LoginFeatureModel(
        imageSource = LocalImageDataSource(
          AppCompatResources.getDrawable(LocalContext.current, R.drawable.read_indicator_beaker) as BitmapDrawable
        ),
        name = "Buy magic potions",
        onSelected = {}
      )
    ),
    loginMethods = emptyList(),
    loginOption = LoginOption.USERNAME_PASSWORD,
    myChartBrandName = "MyChart",
    onBiometricLoginSelected = {},
    onCredentialLoginSelected = {},
    onForgotUsernameSelected = {},
    onForgotPasswordSelected = {},
    onNeedHelpSelected = {},
    onPasscodeSelected = { _ -> },
    onRemoveOrgSelected = { _, _ -> },
    orgImageDataSource = LocalImageDataSource(
      AppCompatResources.getDrawable(LocalContext.current, R.drawable.mychart_header) as BitmapDrawable
    ),
    orgName = "Conservancy Park Clinics",
    password = "",
    passwordLabel = "",
    phonebookEntry = null,
    scrollState = ScrollState(0),
    setPassword = {},
    setUsername = {},
    showCovidStatus = false,
    theme = PreviewTheme,
    username = "",
    usernameLabel = "",
    usernameAccessibilityFocused = false,
    triggerLoginAccessibilityFocus = false
  )
}

/**
 * Same data as the credential preview, except for a non-warning banner and the SECONDARY option.
 * With both labels empty, the change-mode link takes the default username-or-password string.
 */
@Preview
@Composable
fun PreviewOrganizationCardWithSecondaryLogin() {
  // loginMethods is empty, so the secondary container is driven only by the biometric and passcode
  // flags.
  OrganizationCard(
    canChangeMode = true,
    bannerInfoModel =
    BannerInfoModel(
      bannerText = "Potions are on sale this week!",
      isBannerWarning = false
    ),
    canLaunchForgotUsernameWorkflow = true,
    canLaunchForgotPasswordWorkflow = true,
    canSignUp = true,
    covidCardModel = null,
    editMode = false,
    handleChangeMode = {},
    hasBiometricsSetUp = true,
    hasPasscodeSetUp = true,
    hasSupportOptions = true,
    launchSignUp = {},
    loginFeatures = listOf(
      LoginFeatureModel(
        imageSource = LocalImageDataSource(
          AppCompatResources.getDrawable(LocalContext.current, R.drawable.read_indicator_beaker) as BitmapDrawable
        ),
        name = "Buy magic potions",
        onSelected = {}
      )
    ),
    loginMethods = emptyList(),
    loginOption = LoginOption.SECONDARY,
    myChartBrandName = "MyChart",
    onBiometricLoginSelected = {},
    onCredentialLoginSelected = {},
    onForgotUsernameSelected = {},
    onForgotPasswordSelected = {},
    onNeedHelpSelected = {},
    onPasscodeSelected = { _ -> },
    onRemoveOrgSelected = { _, _ -> },
    orgImageDataSource = LocalImageDataSource(
      AppCompatResources.getDrawable(LocalContext.current, R.drawable.mychart_header) as BitmapDrawable
    ),
    orgName = "Conservancy Park Clinics",
    password = "",
    passwordLabel = "",
    phonebookEntry = null,
    scrollState = ScrollState(0),
    setPassword = {},
    setUsername = {},
    showCovidStatus = false,
    theme = PreviewTheme,
    username = "",
    usernameLabel = "",
    usernameAccessibilityFocused = false,
    triggerLoginAccessibilityFocus = false
  )
}

/**
 * Edit-mode layout. The banner uses BannerInfoModel's default constructor, and the login fields,
 * loginOption and feature list are passed but not rendered, because editMode skips that whole
 * section.
 */
@Preview
@Composable
fun PreviewOrganizationCardWithRemoveOrg() {
  // Only the header and the remove button come out of this call.
  OrganizationCard(
    canChangeMode = true,
    bannerInfoModel = BannerInfoModel(),
    canLaunchForgotUsernameWorkflow = true,
    canLaunchForgotPasswordWorkflow = true,
    canSignUp = true,
    covidCardModel = null,
    editMode = true,
    handleChangeMode = {},
    hasBiometricsSetUp = true,
    hasPasscodeSetUp = true,
    hasSupportOptions = true,
    launchSignUp = {},
    loginFeatures = emptyList(),
    loginMethods = emptyList(),
    loginOption = LoginOption.USERNAME_PASSWORD,
    myChartBrandName = "MyChart",
    onBiometricLoginSelected = {},
    onCredentialLoginSelected = {},
    onForgotUsernameSelected = {},
    onForgotPasswordSelected = {},
    onNeedHelpSelected = {},
    onPasscodeSelected = { _ -> },
    onRemoveOrgSelected = { _, _ -> },
    orgImageDataSource = LocalImageDataSource(
      AppCompatResources.getDrawable(LocalContext.current, R.drawable.mychart_header) as BitmapDrawable
    ),
    orgName = "Conservancy Park Clinics",
    password = "",
    passwordLabel = "",
    phonebookEntry = null,
    scrollState = ScrollState(0),
    setPassword = {},
    setUsername = {},
    showCovidStatus = false,
    theme = PreviewTheme,
    username = "",
    usernameLabel = "",
    usernameAccessibilityFocused = false,
    triggerLoginAccessibilityFocus = false
  )
}

/**
 * Builds the change-mode link text. In credential mode the link offers other options. In secondary
 * mode it offers a way back to the username and password, using the caller's labels where they are
 * not blank. Any other option gives an empty string.
 */
private fun getChangeModeString(
  context: Context,
  loginOption: LoginOption,
  usernameLabel: String,
  passwordLabel: String
): String {
  // HIDE_ALL falls into else and gives "". The link is still composed if canChangeMode is true.
  return when (loginOption) {
    LoginOption.USERNAME_PASSWORD -> context.getString(R.string.wp_login_use_other_options)
    LoginOption.SECONDARY -> {
      // Both blank, including whitespace-only labels such as " ", selects the default resource,
      // which takes no placeholders.
      if (usernameLabel.isBlank() && passwordLabel.isBlank()) {
        context.getString(R.string.wp_login_use_username_or_password_default)
      } else {
        // At least one label is set. Any blank label is replaced by the generic resource. For
        // example, usernameLabel "MRN" with passwordLabel "" gives the override string formatted
        // with "MRN" and the wp_login_password text.
        var userLabel = usernameLabel
        var passLabel = passwordLabel
        if (userLabel.isBlank()) {
          userLabel = context.getString(R.string.wp_login_username)
        }
        if (passLabel.isBlank()) {
          passLabel = context.getString(R.string.wp_login_password)
        }
        // The format arguments are the username label first and the password label second, so the
        // override resource's placeholders must follow that order.
        context.getString(
          R.string.wp_login_use_username_or_password_override,
          userLabel,
          passLabel
        )
      }
    }
    else -> ""
  }
}
