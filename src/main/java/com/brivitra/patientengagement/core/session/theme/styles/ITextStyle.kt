package com.brivitra.patientengagement.core.session.theme.styles

import androidx.annotation.ColorInt
import androidx.compose.ui.text.font.FontWeight

/**
 * Size, weight and colour of one step of the [FontRamp].
 */
interface ITextStyle {
    /** Font size in sp. */
    val fontSize: Int
    val fontWeight: TextWeight

    @ColorInt
    fun getColor(disabled: Boolean): Int
}

enum class TextWeight(private val weight: Int) {
    REGULAR(400),
    MEDIUM(500),
    BOLD(700);

    fun toCompose(): FontWeight = FontWeight(weight)
}
