/*
 * Shows an overflow icon that opens a dropdown. One remembered flag controls the menu: the icon
 * sets it true, and dismissal or an item's callback sets it false.
 */
package com.brivitra.patientengagement.core.compose.bar.menu

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import com.brivitra.patientengagement.core.R

/**
 * A bar's overflow button and the menu it opens; the items get onDismiss to close the menu.
 */
@Composable
fun CoreBarMenu(content: @Composable ColumnScope.(onDismiss: () -> Unit) -> Unit) {
    // remember keeps the flag across recompositions. The menu starts closed again if it leaves the
    // composition.
    var expanded by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { expanded = true }) {
            Icon(Icons.Filled.MoreVert, contentDescription = stringResource(R.string.core_more_options))
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // The lambda passed to content is the onDismiss that items call after acting, so
            // choosing an item closes the menu.
            content { expanded = false }
        }
    }
}
