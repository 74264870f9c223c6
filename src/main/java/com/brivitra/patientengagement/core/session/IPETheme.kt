package com.brivitra.patientengagement.core.session

import android.content.Context
import androidx.annotation.ColorInt

/**
 * The colours of an organization's branding that the screens are drawn with.
 */
interface IPETheme {
    enum class BrandedColor {
        TINT_COLOR,
        LOGIN_BUTTON_COLOR,
        LOGIN_BUTTON_TEXT_COLOR,
        HEADER_TEXT_COLOR,
        BACKGROUND_COLOR
    }

    @ColorInt
    fun getBrandedColor(context: Context, color: BrandedColor): Int
}
