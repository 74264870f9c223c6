/*
 * Holds one composable lambda in an object, created once, that fills a bar menu's column with the
 * app-preferences item and passes along the dismiss callback it receives.
 */
package com.brivitra.patientengagement.authentication.login.views

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.brivitra.patientengagement.core.compose.bar.menu.item.CoreBarMenuItemAppPreferences

internal object ComposableSingletons {
    // Menu content for the forgot login information screen's bar menu.
    internal val appPreferencesMenuContent: @Composable ColumnScope.(onDismiss: () -> Unit) -> Unit =
        { onDismiss ->
            CoreBarMenuItemAppPreferences(onDismiss)
        }
}
