package com.brivitra.patientengagement.core.session.theme.styles

/**
 * The text styles of the app, from the largest heading down; MyChartTextView.textStyleFor gives the
 * size, weight and colour of each.
 */
enum class FontRamp {
    H1,
    Body,
    Subtle
}
