/*
 * Renders a Material close icon button that calls onClosePressed when tapped. Its localized
 * content description lets screen readers announce it.
 */
package com.brivitra.patientengagement.core.compose.button.icon

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brivitra.patientengagement.core.R

/** The close (X) button of a bar. */
@Composable
fun CoreCloseIconButton(onClosePressed: () -> Unit) {
    IconButton(onClick = onClosePressed) {
        Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.core_close))
    }
}
