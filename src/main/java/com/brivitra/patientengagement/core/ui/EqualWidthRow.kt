package com.brivitra.patientengagement.core.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.unit.Constraints

/**
 * A row whose children all get the same width: the row's width shared out, or the widest child's
 * when the row's width is unbounded.
 */
@Composable
fun EqualWidthRow(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Layout(content, modifier) { measurables, constraints ->
        val width = when {
            measurables.isEmpty() -> 0
            constraints.hasBoundedWidth -> constraints.maxWidth / measurables.size
            else -> measurables.maxOf { it.maxIntrinsicWidth(constraints.maxHeight) }
        }
        val placeables = measurables.map { it.measure(Constraints(width, width, 0, constraints.maxHeight)) }
        val rowWidth = if (constraints.hasBoundedWidth) constraints.maxWidth else width * placeables.size
        layout(rowWidth, placeables.maxOfOrNull { it.height } ?: 0) {
            placeables.forEachIndexed { index, placeable -> placeable.placeRelative(index * width, 0) }
        }
    }
}
