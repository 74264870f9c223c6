/*
 * Renders a login form with labelled username and password fields, a forgot-login link and a login
 * button, and shows a forgot-login screen when that link is tapped. The caller owns the field
 * values. Typed text goes up through setUsername and setPassword, and the new values come back in
 * as username and password. Two remembered flags drive local behaviour: one opens and closes the
 * forgot-login screen, and the other briefly blocks repeat login taps. Blank labels fall back to
 * string resources before any field is drawn.
 */
package com.brivitra.patientengagement.authentication.login.views

import android.content.Context
import android.text.InputType

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.authentication.login.models.LoginTheme
import com.brivitra.patientengagement.core.compose.MyChartText
import com.brivitra.patientengagement.core.compose.MyChartTextField
import com.brivitra.patientengagement.core.compose.button.PlainCoreButton
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import com.brivitra.patientengagement.core.ui.buttons.ButtonPriority
import com.brivitra.patientengagement.core.ui.buttons.ButtonTone
import com.brivitra.patientengagement.core.ui.buttons.CoreButton
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Shows the container with empty labels and values, so both labels fall back to resources. Both
 * recovery links and the admin contact are switched on, and every callback does nothing.
 */
@Composable
internal fun PreviewUsernameAndPasswordContainer() {
    val theme = LoginTheme()
    UsernameAndPasswordContainer(
        usernameLabel = "",
        username = "",
        setUsername = {},
        passwordLabel = "",
        password = "",
        setPassword = {},
        onLoginSelected = {},
        usernameAccessibilityFocused = false,
        focusUsernameOnStart = false,
        showForgotUsernameButton = true,
        showForgotPasswordButton = true,
        showContactAdmin = true,
        onForgotUsernameSelected = {},
        onForgotPasswordSelected = {},
        onExtraSupportSelected = {},
        theme = theme,
        modifier = Modifier.padding(16.dp)
    )
}

@Composable
@Suppress("LongMethod")
internal fun UsernameAndPasswordContainer(
    usernameLabel: String,
    username: String,
    setUsername: (String) -> Unit,
    passwordLabel: String,
    password: String,
    setPassword: (String) -> Unit,
    onLoginSelected: () -> Unit,
    usernameAccessibilityFocused: Boolean,
    focusUsernameOnStart: Boolean,
    showForgotUsernameButton: Boolean,
    showForgotPasswordButton: Boolean,
    showContactAdmin: Boolean,
    onForgotUsernameSelected: (Context) -> Unit,
    onForgotPasswordSelected: (Context) -> Unit,
    onExtraSupportSelected: () -> Unit,
    theme: IPETheme,
    modifier: Modifier
) {
    // Remembered so the same requester survives recomposition and stays attached to the username
    // field through its focusRequester modifier.
    val usernameFocusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    val context = LocalContext.current
    // Tied to this composable, so a pending re-enable delay is cancelled if the form leaves
    // composition.
    val scope = rememberCoroutineScope()

    // An empty or whitespace-only label, such as "" or "  ", uses the default resource, and any
    // other label is shown as given. The result is reused as the visible label, the hint and the
    // accessibility description.
    val usernameDisplayString = if (usernameLabel.isBlank()) {
        stringResource(R.string.wp_login_username)
    } else {
        usernameLabel
    }

    val passwordDisplayString = if (passwordLabel.isBlank()) {
        stringResource(R.string.wp_login_password)
    } else {
        passwordLabel
    }

    // Decides whether ForgotLoginInformationScreen is composed below the form. The link sets it,
    // and that screen's dismiss callback clears it.
    var forgotLoginInformationsClicked by remember { mutableStateOf(false) }
    // True only during the 500 ms window that starts after a login tap.
    var buttonTempDisabled by remember { mutableStateOf(false) }

    // Move focus to the username field when accessibility services are active
    LaunchedEffect(focusUsernameOnStart) {
        // The effect restarts only when focusUsernameOnStart changes. The focus request itself
        // depends on usernameAccessibilityFocused and on the accessibility check at that moment.
        if (usernameAccessibilityFocused && AccessibilityUtil.isAccessibilityEnabled(context)) {
            usernameFocusRequester.requestFocus()
        }
    }

    Column(
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = modifier
    ) {
        // The visible label is made unfocusable and its semantics are cleared, so screen readers
        // skip it. The field below carries the same text as its content description.
        MyChartText(
            text = usernameDisplayString,
            fontRamp = FontRamp.Subtle,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp)
                .focusable(false)
                .clearAndSetSemantics { }
        )
        // The Next action moves focus to the next focusable element. The labels are excluded from
        // focus, so focus passes over the password label.
        MyChartTextField(
            startingValue = username,
            hint = usernameDisplayString,
            onTextChangedCallback = setUsername,
            imeAction = ImeAction.Next,
            onEditorAction =
                {
                    focusManager.moveFocus(FocusDirection.Next)
                },
            transformationMethod = EndCursorTransformationMethod(),
            singleLine = true,
            autofillHints = listOf("username"),
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(usernameFocusRequester)
                .semantics { contentDescription = usernameDisplayString }
        )
        Spacer(modifier = Modifier.height(12.dp))
        MyChartText(
            text = passwordDisplayString,
            fontRamp = FontRamp.Subtle,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp)
                .focusable(false)
                .clearAndSetSemantics { }
        )
        // The text class and password variation flags are combined with a bitwise or, so the typed
        // input is masked. The Go action calls onLoginSelected directly, without the button's
        // empty-field and 500 ms checks.
        MyChartTextField(
            startingValue = password,
            hint = passwordDisplayString,
            onTextChangedCallback = setPassword,
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD,
            autofillHints = listOf("password"),
            imeAction = ImeAction.Go,
            onEditorAction = onLoginSelected
        )

        // A single link serves both recovery paths and appears if either one is allowed. Both
        // flags are passed on to the forgot-login screen.
        if (showForgotUsernameButton || showForgotPasswordButton) {
            Spacer(modifier = Modifier.height(8.dp))
            PlainCoreButton(
                text = stringResource(R.string.wp_login_forgot_login_info),
                onClick = { forgotLoginInformationsClicked = true },
                modifier = Modifier,
                type = CoreButton.ButtonType.LINK,
                priority = ButtonPriority.PRIMARY,
                tone = ButtonTone.POSITIVE,
                theme = theme,
            )
        }

        Spacer(modifier = Modifier.height(32.dp))

        // Both branded colours are read from the theme with the current context on each
        // recomposition and wrapped as Compose colours for the button overrides.
        val loginButtonBackgroundColor =
            Color(
                theme.getBrandedColor(
                    context,
                    IPETheme.BrandedColor.LOGIN_BUTTON_COLOR,
                )
            )
        val loginButtonTextColor =
            Color(
                theme.getBrandedColor(
                    context,
                    IPETheme.BrandedColor.LOGIN_BUTTON_TEXT_COLOR,
                )
            )

        // onLoginSelected runs before the lock is set, so the first tap always reaches the caller.
        // The button is enabled only when both values are non-empty, and a single space counts as
        // non-empty. For example, a tap at 0 ms disables the button and it re-enables at about 500
        // ms.
        PlainCoreButton(
            text = stringResource(R.string.wp_login_login_button),
            onClick =
                {
                    onLoginSelected()
                    // disable the login button for 500 ms after a tap
                    scope.launch {
                        buttonTempDisabled = true
                        delay(500)
                        buttonTempDisabled = false
                    }
                },
            enabled =
                username.isNotEmpty() && password.isNotEmpty() && !buttonTempDisabled,
            toneColorOverride = loginButtonBackgroundColor,
            textColorOverride = loginButtonTextColor,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp),
            priority = ButtonPriority.PRIMARY,
            tone = ButtonTone.CUSTOM,
            theme = theme
        )
    }

    // Composed after the Column rather than inside it, so it is not laid out among the form
    // fields. It receives the raw labels, not the resolved display strings, and its trailing
    // lambda closes it.
    if (forgotLoginInformationsClicked) {
        ForgotLoginInformationScreen(
            usernameLabel,
            passwordLabel,
            showForgotUsernameButton,
            showForgotPasswordButton,
            showContactAdmin,
            onForgotUsernameSelected,
            onForgotPasswordSelected,
            onExtraSupportSelected,
            theme
        ) {
            // Clearing the flag drops the screen from composition on the next recomposition, and
            // tapping the link again reopens it.
            forgotLoginInformationsClicked = false
        }
    }
}
