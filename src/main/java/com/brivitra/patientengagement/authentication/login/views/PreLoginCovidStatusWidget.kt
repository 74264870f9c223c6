/*
 * Draws a bordered card with a title, a message that names the organization, and a secondary
 * button. Tapping the button calls open on covidCardModel with the context captured during
 * composition.
 */
package com.brivitra.patientengagement.authentication.login.views

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.core.compose.MyChartText
import com.brivitra.patientengagement.core.compose.button.CoreButton
import com.brivitra.patientengagement.core.model.LiveModel
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import com.brivitra.patientengagement.core.ui.buttons.ButtonPriority
import com.brivitra.patientengagement.core.ui.buttons.ButtonTone

/**
 * A small card on the login page that opens the organization's COVID-19 status without logging in.
 */
@Composable
fun PreLoginCovidStatusWidget(
    covidCardModel: LiveModel?,
    phonebookEntry: IPEPhonebookEntry,
    theme: IPETheme,
    modifier: Modifier = Modifier
) {
    // The context is read here because the click lambda runs outside composition, where
    // LocalContext cannot be read.
    val context = LocalContext.current
    // The order of the modifiers matters. The first padding keeps the border 16dp from the screen
    // edges, and the padding after the border spaces the content 16dp inside it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .border(1.dp, colorResource(R.color.wp_VeryLightGrey), RoundedCornerShape(12.dp))
            .padding(16.dp)
    ) {
        MyChartText(text = stringResource(R.string.wp_login_covid_status_title), fontRamp = FontRamp.Body)
        // A null organizationName becomes an empty string, so the message is still formatted, just
        // without a name.
        MyChartText(
            text = stringResource(R.string.wp_login_covid_status_message, phonebookEntry.organizationName ?: ""),
            fontRamp = FontRamp.Subtle,
            modifier = Modifier.padding(top = 4.dp)
        )
        // With a null covidCardModel the button is still shown and enabled, but a tap does
        // nothing.
        CoreButton(
            onClick = { covidCardModel?.open(context) },
            modifier = Modifier.padding(top = 8.dp),
            text = stringResource(R.string.wp_login_covid_status_button),
            priority = ButtonPriority.SECONDARY,
            tone = ButtonTone.POSITIVE,
            theme = theme
        )
    }
}
