/*
 * Renders a vertical stack of full-width login buttons: a biometric button, then a passcode
 * button, then one image button per organization login method, each present only when its flag or
 * list entry is. A single FocusRequester is attached to at most one of them, chosen by priority:
 * biometric first, then passcode, then the first login method. When autoFocus is set, a launched
 * effect waits a frame and requests focus on that button. Clicks go to the caller's callbacks, or
 * to each method's onSelected with the current Context.
 */
package com.brivitra.patientengagement.authentication.login.views

import androidx.appcompat.content.res.AppCompatResources
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.authentication.login.models.OrganizationCardViewModel
import com.brivitra.patientengagement.core.compose.button.ComposeCoreButtonWithIcon
import com.brivitra.patientengagement.core.compose.button.ComposeCoreButtonWithImage
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.ui.buttons.ButtonPriority
import com.brivitra.patientengagement.core.ui.buttons.ButtonTone
import com.brivitra.patientengagement.core.ui.buttons.CoreButton

@Composable
@Preview(showBackground = true, name = "Secondary Login")
fun PreviewSecondaryLoginContainer() {
    // Both flags are true and the method list is empty, so the requester lands on the biometric
    // button and the passcode button gets a plain modifier.
    SecondaryLoginContainer(
        hasBiometric = true,
        hasPasscode = true,
        onBiometricLoginSelected = { },
        onPasscodeLoginSelected = { },
        loginMethods = listOf(),
        modifier = Modifier.padding(16.dp),
    )
}

/**
 * Buttons always appear in the order biometric, passcode, then loginMethods in list order, and
 * theme is handed unchanged to every button.
 */
@Composable
internal fun SecondaryLoginContainer(
    hasBiometric: Boolean,
    hasPasscode: Boolean,
    onBiometricLoginSelected: () -> Unit,
    onPasscodeLoginSelected: () -> Unit,
    loginMethods: List<OrganizationCardViewModel.LoginMethodModel>,
    autoFocus: Boolean = false,
    theme: IPETheme? = null,
    modifier: Modifier = Modifier,
)
{
    val context = LocalContext.current
    // remember keeps one requester across recompositions, so the modifier attached below and the
    // focus request in the effect refer to the same instance.
    val focusRequester = remember { FocusRequester() }
    // Passcode holds the requester only when there is no biometric button; for example,
    // hasBiometric=false and hasPasscode=true gives true.
    val shouldFocusPasscode = !hasBiometric && hasPasscode
    // The first method holds the requester only when neither fixed button is shown; with three
    // methods and both flags false, only index 0 receives it.
    val shouldFocusFirst = !hasBiometric && !hasPasscode && loginMethods.isNotEmpty()

    // Keyed on autoFocus, so the request re-runs only when that flag changes, and made only while
    // it is set. The guard matches the cases where some button holds the requester, because
    // requesting focus on an unattached requester throws.
    LaunchedEffect(autoFocus) {
        // Wait one frame so the focus target is attached before requesting focus
        if (autoFocus && (hasPasscode || hasBiometric || loginMethods.isNotEmpty())) {
            withFrameNanos { }
            focusRequester.requestFocus()
        }
    }

    Column(
        modifier = modifier
    )
    {
        if(hasBiometric)
        {
            val icon = AppCompatResources.getDrawable(context, R.drawable.wp_icon_biometric)
                ?.apply {
                    // mutate gives this drawable its own state, so the white tint does not carry
                    // over to other uses of the same resource.
                    mutate()
                    setTint(context.getColor(R.color.wp_White))
                }
            // The biometric button attaches the requester whenever it is shown, since it has top
            // priority and needs no extra flag.
            ComposeCoreButtonWithIcon(
                onClick = onBiometricLoginSelected,
                modifier = Modifier.fillMaxWidth()
                    .padding(horizontal = 24.dp, vertical = 4.dp)
                    .focusRequester(focusRequester),
                type = CoreButton.ButtonType.STANDARD,
                enabled = true,
                text = stringResource(R.string.wp_login_login_with_biometrics),
                priority = ButtonPriority.PRIMARY,
                tone = ButtonTone.POSITIVE,
                theme = theme,
                drawable = icon)
        }
        if(hasPasscode)
        {
            val icon = AppCompatResources.getDrawable(context, R.drawable.wp_icon_keypad)
                ?.apply {
                    mutate()
                    setTint(context.getColor(R.color.wp_White))
                }
            ComposeCoreButtonWithIcon(
                onClick = onPasscodeLoginSelected,
                modifier = Modifier.fillMaxWidth()
                    .padding(horizontal = 24.dp, vertical = 4.dp)
                    .then(if (shouldFocusPasscode) Modifier.focusRequester(focusRequester) else Modifier),
                type = CoreButton.ButtonType.STANDARD,
                enabled = true,
                text = stringResource(R.string.wp_login_login_with_passcode),
                priority = ButtonPriority.PRIMARY,
                tone = ButtonTone.POSITIVE,
                theme = theme,
                drawable = icon)
        }

        // Each onClick captures its own method and passes the composition's Context to that
        // method's onSelected.
        loginMethods.forEachIndexed { index, method ->
            ComposeCoreButtonWithImage(
                onClick = { method.onSelected(context) },
                modifier = Modifier.fillMaxWidth()
                    .padding(horizontal = 24.dp, vertical = 4.dp)
                    .then(if (shouldFocusFirst && index == 0) Modifier.focusRequester(focusRequester) else Modifier),
                type = CoreButton.ButtonType.STANDARD,
                enabled = true,
                text = method.name,
                priority = ButtonPriority.PRIMARY,
                tone = method.tone,
                theme = theme,
                imageSource = method.imageSource)
        }
    }
}
