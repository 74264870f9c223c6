/*
 * Lays out a 48dp-high bar with the title at the start and the caller's actions at the end, all
 * vertically centred.
 */
package com.brivitra.patientengagement.core.compose.bar

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brivitra.patientengagement.core.compose.MyChartText
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp

/**
 * A low top bar: the title, then the actions of [endContainer] at its end.
 */
@Composable
fun CompactCoreTopBar(title: String, endContainer: @Composable RowScope.() -> Unit) {
    // Only start padding is set, so the end actions sit against the end edge.
    Row(
        modifier = Modifier.fillMaxWidth().height(48.dp).padding(start = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the title only the width left after the actions are measured, so a long
        // title shrinks rather than squeezing the actions off the bar.
        MyChartText(text = title, modifier = Modifier.weight(1f), fontRamp = FontRamp.Body)
        endContainer()
    }
}
