/*
 * Draws a tappable Material card with a 48 dp image and a title in body text, side by side and
 * centred vertically in a padded row. The caller's modifier goes on the card; the inner padding
 * and sizes are fixed.
 */
package com.brivitra.patientengagement.core.ui.buttons

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.brivitra.patientengagement.core.compose.MyChartText
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp

/**
 * A card to tap: an image and its title.
 */
@Composable
fun InteractableCard(@DrawableRes imageId: Int, title: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Passing onClick to the Card makes the whole card the tap target.
    Card(onClick = onClick, modifier = modifier) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // A null content description keeps the image out of what screen readers announce, so
            // the title alone labels the card.
            Image(painterResource(imageId), contentDescription = null, modifier = Modifier.size(48.dp))
            MyChartText(text = title, modifier = Modifier.padding(start = 16.dp), fontRamp = FontRamp.Body)
        }
    }
}
