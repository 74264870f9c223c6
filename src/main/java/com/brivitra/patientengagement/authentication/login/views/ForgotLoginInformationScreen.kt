/*
 * Shows a sheet-style dialog of ways to recover a login: a username recovery card, a password
 * reset card and a "need more help" link, each shown only when its flag is true.
 * ForgotLoginInformationScreen puts ForgotLoginInformationContent inside a Dialog that slides up
 * from the bottom over a half-transparent black scrim, under a top bar whose close button calls
 * onDismiss. The dialog is rebuilt when the orientation changes. After each recomposition, the
 * dialog window takes its attributes from the hosting activity's window. The preview renders the
 * content on its own, without the dialog.
 */
package com.brivitra.patientengagement.authentication.login.views

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.WindowManager
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import com.brivitra.patientengagement.authentication.R.drawable
import com.brivitra.patientengagement.authentication.R.string
import com.brivitra.patientengagement.core.compose.MyChartText
import com.brivitra.patientengagement.core.compose.PreviewTheme
import com.brivitra.patientengagement.core.compose.bar.CompactCoreTopBar
import com.brivitra.patientengagement.core.compose.bar.menu.CoreBarMenu
import com.brivitra.patientengagement.core.compose.button.CoreButton
import com.brivitra.patientengagement.core.compose.button.icon.CoreCloseIconButton
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import com.brivitra.patientengagement.core.ui.buttons.CoreButton
import com.brivitra.patientengagement.core.ui.buttons.InteractableCard
import com.brivitra.patientengagement.core.utilities.SystemBarsUtils

/**
 * Builds the scrollable option list. Each card's click lambda passes the Context read at
 * composition to its callback, so the caller gets the context where this content is composed.
 * Inside ForgotLoginInformationScreen, that is the context within the Dialog. A blank label picks
 * a default string, and a non-blank one is formatted into an override string.
 */
@Composable
fun ForgotLoginInformationContent(
    usernameLabel: String,
    passwordLabel: String,
    canLaunchForgotUsernameWorkflow: Boolean,
    canLaunchForgotPasswordWorkflow: Boolean,
    hasExtraSupportOptions: Boolean,
    onForgotUsernameSelected: (chameleonContext: Context) -> Unit,
    onForgotPasswordSelected: (chameleonContext: Context) -> Unit,
    onExtraSupportSelected: () -> Unit = {},
    theme: IPETheme,
    modifier: Modifier = Modifier,
) {
    // Read once during composition and captured by both card click lambdas below, not looked up
    // again at click time.
    val context = LocalContext.current
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.White)
    ) {
        // verticalScroll lets the cards and link scroll when the column is taller than the space
        // it gets, such as a short landscape window.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.White)
                .verticalScroll(rememberScrollState())
        ) {
            // The lock image is decorative. The null contentDescription and the empty
            // clearAndSetSemantics block keep it out of accessibility services. Padding comes
            // after size, so the 16dp top padding falls inside the 175dp bounds and shrinks the
            // drawn image.
            Image(
                painterResource(id = drawable.lock),
                contentDescription = null,
                modifier = Modifier
                    .size(175.dp)
                    .padding(top = 16.dp)
                    .align(Alignment.CenterHorizontally)
                    .clearAndSetSemantics { },
            )

            MyChartText(
                text = stringResource(id = string.wp_login_forgot_login_info),
                modifier = Modifier
                    .padding(16.dp)
                    .align(Alignment.CenterHorizontally),
                fontRamp = FontRamp.H1,
            )

            Spacer(modifier = Modifier.size(8.dp))

            if (canLaunchForgotUsernameWorkflow) {
                // isBlank treats both "" and whitespace such as "   " as missing, so the preview's
                // "" shows the default text. A label like "Email" is passed as the format argument
                // of the override string.
                val recoverUsernameLabel = if (usernameLabel.isBlank()) {
                    stringResource(id = string.wp_login_recover_username_default)
                } else {
                    stringResource(id = string.wp_login_recover_username_override, usernameLabel)
                }
                InteractableCard(
                    imageId = drawable.idcard,
                    title = recoverUsernameLabel,
                    onClick = { onForgotUsernameSelected(context) },
                    modifier = Modifier
                        .padding(horizontal = 24.dp, vertical = 8.dp)
                        .fillMaxWidth()
                )
            }
            // Uses the same blank-label rule as the username card, with the password strings and
            // the reset icon.
            if (canLaunchForgotPasswordWorkflow) {
                val resetPasswordLabel = if (passwordLabel.isBlank()) {
                    stringResource(id = string.wp_login_reset_password_default)
                } else {
                    stringResource(id = string.wp_login_reset_password_override, passwordLabel)
                }
                InteractableCard(
                    imageId = drawable.lockwithresetsymbol,
                    title = resetPasswordLabel,
                    onClick = { onForgotPasswordSelected(context) },
                    modifier = Modifier
                        .padding(horizontal = 24.dp, vertical = 8.dp)
                        .fillMaxWidth()
                )
            }
            // The two padding modifiers stack, so the link ends up with 6dp above it and 6 + 16 =
            // 22dp below it.
            if (hasExtraSupportOptions) {
                CoreButton(
                    onClick = onExtraSupportSelected,
                    modifier = Modifier
                        .padding(
                            horizontal = 24.dp,
                            vertical = 6.dp
                        )
                        .padding(
                            bottom = 16.dp
                        )
                        .align(Alignment.CenterHorizontally)
                        .fillMaxWidth(),
                    text = stringResource(id = string.wp_login_need_more_help),
                    type = CoreButton.ButtonType.LINK,
                    theme = theme
                )
            }
        }
    }
}

/**
 * Hosts the content in a Dialog that uses the platform default width and has
 * decorFitsSystemWindows set to false. The content then handles system bar insets itself through
 * navigationBarsPadding and systemBarInsetsPadding. The system dismiss request and the close
 * button both call onDismiss. The key on orientation throws away the dialog and all of its
 * remembered state when the device rotates, so the slide-in plays again afterward.
 */
@Composable
fun ForgotLoginInformationScreen(
    usernameLabel: String,
    passwordLabel: String,
    canLaunchForgotUsernameWorkflow: Boolean,
    canLaunchForgotPasswordWorkflow: Boolean,
    hasExtraSupportOptions: Boolean,
    onForgotUsernameSelected: (chameleonContext: Context) -> Unit,
    onForgotPasswordSelected: (chameleonContext: Context) -> Unit,
    onExtraSupportSelected: () -> Unit = {},
    theme: IPETheme,
    onDismiss: () -> Unit,
) {
    // Recreate the dialog when the orientation changes
    key(LocalConfiguration.current.orientation) {
        Dialog(
            onDismissRequest = { onDismiss() },
            properties = DialogProperties(
                usePlatformDefaultWidth = true,
                decorFitsSystemWindows = false
            )
        ) {
            val view = LocalView.current
            // Walks the ContextWrapper chain from the view's context to the first Activity, and
            // stops with null when a baseContext is not a wrapper. The dialog window comes from
            // the view's parent only if that parent is a DialogWindowProvider. Either half of the
            // pair can be null, and the pair is remembered per view.
            val (activityWindow, dialogWindow) = remember(view) {
                val activity = generateSequence(view.context) { (it as? ContextWrapper)?.baseContext }
                    .firstOrNull { it is Activity } as Activity?
                activity?.window to (view.parent as? DialogWindowProvider)?.window
            }
            // Give the dialog window the activity window's attributes, keeping the dialog's window type
            SideEffect {
                // Runs only when both windows were found, otherwise nothing changes. All of the
                // activity window's attributes go into a fresh LayoutParams. The dialog's own
                // window type is then written back, so the dialog window keeps its type and does
                // not take the activity's.
                if (activityWindow != null && dialogWindow != null) {
                    val attributes = WindowManager.LayoutParams()
                    attributes.copyFrom(activityWindow.attributes)
                    attributes.type = dialogWindow.attributes.type
                    dialogWindow.attributes = attributes
                }
            }
            // Fills the whole dialog window with black at 0.5 alpha, which forms the dimmed
            // backdrop behind the sliding sheet.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.5f)) // scrim 50%
            ) {
                // visible starts false, and the LaunchedEffect sets it to true after the first
                // composition. AnimatedVisibility therefore sees a false-to-true change and plays
                // the slide-in. If visible started as true, the sheet would appear at once with no
                // animation.
                var visible by remember { mutableStateOf(false) }
                LaunchedEffect(Unit) {
                    visible = true
                }
                // The offset lambda returns the full height "it", so the sheet starts one whole
                // sheet height below its resting place at the bottom centre and slides up over
                // 300ms.
                AnimatedVisibility(
                    visible = visible,
                    modifier = Modifier.align(Alignment.BottomCenter),
                    enter = slideInVertically(animationSpec = tween(durationMillis = 300)) { it },
                    exit = slideOutVertically(animationSpec = tween(durationMillis = 300)) { it }
                ) {
                    Box(
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // navigationBarsPadding keeps the sheet above the navigation bar. The top
                        // bar has an empty title, a close button that calls onDismiss, and a
                        // CoreBarMenu whose content is empty.
                        Scaffold(
                            modifier = Modifier.navigationBarsPadding(),
                            topBar = {
                                CompactCoreTopBar(
                                    title = "",
                                    endContainer = {
                                        CoreCloseIconButton(onClosePressed = { onDismiss() })
                                        CoreBarMenu { }
                                    }
                                )
                            },
                            content = { paddingValues ->
                                ForgotLoginInformationContent(
                                    usernameLabel = usernameLabel,
                                    passwordLabel = passwordLabel,
                                    canLaunchForgotUsernameWorkflow = canLaunchForgotUsernameWorkflow,
                                    canLaunchForgotPasswordWorkflow = canLaunchForgotPasswordWorkflow,
                                    hasExtraSupportOptions = hasExtraSupportOptions,
                                    onForgotUsernameSelected = onForgotUsernameSelected,
                                    onForgotPasswordSelected = onForgotPasswordSelected,
                                    onExtraSupportSelected = onExtraSupportSelected,
                                    theme = theme,
                                    modifier = with(SystemBarsUtils) {
                                        // The bottom inset is left out because the Scaffold's
                                        // navigationBarsPadding already pads for it. The
                                        // Scaffold's paddingValues are then added so the content
                                        // starts below the top bar.
                                        Modifier.systemBarInsetsPadding(includeBottom = false)
                                    }.padding(paddingValues)
                                )
                            }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Renders only the content with blank labels, so the default strings show. All three options are
 * enabled, and every callback does nothing.
 */
@Composable
@Preview
fun PreviewForgotLoginInformation() {
    val theme = PreviewTheme
    ForgotLoginInformationContent(
        usernameLabel = "",
        passwordLabel = "",
        canLaunchForgotUsernameWorkflow = true,
        canLaunchForgotPasswordWorkflow = true,
        hasExtraSupportOptions = true,
        onForgotUsernameSelected = {},
        onForgotPasswordSelected = {},
        onExtraSupportSelected = {},
        theme = theme
    )
}
