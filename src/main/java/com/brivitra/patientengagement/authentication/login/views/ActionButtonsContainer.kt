/*
 * Draws a login-screen row with up to two buttons, one for help and one for sign-up, each shown
 * only when its flag is true. Both buttons share the same tertiary priority, neutral tone,
 * vertical orientation and optional theme. Their labels and icons come from string and drawable
 * resources. Clicks go straight to the caller's lambdas, and the function keeps no state of its
 * own. The preview shows both buttons with no-op callbacks.
 */
package com.brivitra.patientengagement.authentication.login.views

import androidx.appcompat.content.res.AppCompatResources
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.core.compose.button.CoreButton
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.ui.EqualWidthRow
import com.brivitra.patientengagement.core.ui.buttons.ButtonOrientation
import com.brivitra.patientengagement.core.ui.buttons.ButtonPriority
import com.brivitra.patientengagement.core.ui.buttons.ButtonTone
import com.brivitra.patientengagement.core.ui.buttons.CoreButton

/**
 * Displays the "Need Help" and "Sign Up" action buttons.
 *
 * @param hasSupportOptions Whether to show the Need Help button.
 * @param canLaunchSignUp Whether to show the Sign Up button.
 * @param onSignUpSelected Invoked when Sign Up is selected.
 * @param onNeedHelpSelected Invoked when Need Help is selected.
 * @param theme The [IPETheme]
 */
@Composable
internal fun ActionButtonsContainer(
    hasSupportOptions: Boolean,
    canLaunchSignUp: Boolean,
    onSignUpSelected: () -> Unit,
    onNeedHelpSelected: () -> Unit,
    theme: IPETheme? = null,
    modifier: Modifier
) {
    // The caller's modifier comes first, so full width and 8 dp horizontal padding are added after
    // anything the caller already set.
    EqualWidthRow(
        modifier = modifier.fillMaxWidth().padding(horizontal = 8.dp)
    ) {
        // When both flags are false the row has no children at all; for example, hasSupportOptions
        // false and canLaunchSignUp true gives a row holding only the sign-up button.
        if (hasSupportOptions) {
            // Label and icon are fetched through LocalContext on each composition, and the button
            // gets a bare Modifier with no extra padding.
            CoreButton(
                onClick = onNeedHelpSelected,
                modifier = Modifier,
                type = CoreButton.ButtonType.STANDARD,
                text = LocalContext.current.getString(R.string.wp_login_need_help_button),
                priority = ButtonPriority.TERTIARY,
                tone = ButtonTone.NEUTRAL,
                theme = theme,
                orientation = ButtonOrientation.VERTICAL,
                drawable = AppCompatResources.getDrawable(LocalContext.current, R.drawable.wp_circle_with_question_mark)
            )
        }

        if (canLaunchSignUp) {
            // This button adds 4 dp of horizontal padding of its own, which the help button does
            // not.
            CoreButton(
                onClick = onSignUpSelected,
                modifier = Modifier.padding(horizontal = 4.dp),
                type = CoreButton.ButtonType.STANDARD,
                text = LocalContext.current.getString(R.string.wp_login_sign_up),
                priority = ButtonPriority.TERTIARY,
                tone = ButtonTone.NEUTRAL,
                theme = theme,
                orientation = ButtonOrientation.VERTICAL,
                drawable = AppCompatResources.getDrawable(LocalContext.current, R.drawable.wp_person_with_plus)
            )
        }
    }
}

/**
 * Preview-only entry point for the design tool; it passes no theme, so the default null reaches
 * both buttons.
 */
@Preview(showBackground = true)
@Composable
fun PreviewActionButtonsContainer() {
    // Both flags are true so both buttons render, and the preview's own padding of 16 dp is
    // applied before the container adds its 8 dp.
    ActionButtonsContainer(
        hasSupportOptions = true,
        canLaunchSignUp = true,
        onSignUpSelected = {},
        onNeedHelpSelected = {},
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp)
    )
}
