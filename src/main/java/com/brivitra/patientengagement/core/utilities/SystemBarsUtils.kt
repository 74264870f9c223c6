package com.brivitra.patientengagement.core.utilities

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

object SystemBarsUtils {
    /** Pads by the system bars' insets at the top and sides, and at the bottom if [includeBottom]. */
    @Composable
    fun Modifier.systemBarInsetsPadding(includeBottom: Boolean = true): Modifier {
        val sides = WindowInsetsSides.Horizontal + WindowInsetsSides.Top
        return windowInsetsPadding(WindowInsets.systemBars.only(if (includeBottom) sides + WindowInsetsSides.Bottom else sides))
    }
}
