/*
 * Draws one string with BasicText. The annotated string is built by a MyChartTextSegment for the
 * given font ramp, which defaults to Body.
 */
package com.brivitra.patientengagement.core.compose

import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.buildAnnotatedString
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp

/**
 * Shows text in the style of its [FontRamp].
 */
@Composable
fun MyChartText(text: String, modifier: Modifier = Modifier, fontRamp: FontRamp = FontRamp.Body) {
    BasicText(buildAnnotatedString { MyChartTextSegment(text, fontRamp).applySpanStyle(this) }, modifier)
}
