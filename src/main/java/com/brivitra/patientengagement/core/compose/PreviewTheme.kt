/*
 * Supplies fixed branded colours for previews, with no organization behind them.
 */
package com.brivitra.patientengagement.core.compose

import android.content.Context
import com.brivitra.patientengagement.core.session.IPETheme

/**
 * The theme the @Preview functions are drawn with.
 */
object PreviewTheme : IPETheme {
    /**
     * The when names every BrandedColor, so adding an enum value fails compilation here until it
     * gets a colour. TINT_COLOR and LOGIN_BUTTON_COLOR share one value.
     */
    override fun getBrandedColor(context: Context, color: IPETheme.BrandedColor) = when (color) {
        IPETheme.BrandedColor.TINT_COLOR, IPETheme.BrandedColor.LOGIN_BUTTON_COLOR -> 0xFF6A1B9A.toInt()
        IPETheme.BrandedColor.LOGIN_BUTTON_TEXT_COLOR -> 0xFFFFFFFF.toInt()
        IPETheme.BrandedColor.HEADER_TEXT_COLOR -> 0xFF212121.toInt()
        IPETheme.BrandedColor.BACKGROUND_COLOR -> 0xFFF3E5F5.toInt()
    }
}
