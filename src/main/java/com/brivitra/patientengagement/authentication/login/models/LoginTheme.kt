/*
 * Supplies fixed login colours: getBrandedColor maps each branded colour to a colour resource and
 * resolves it through the context.
 */
package com.brivitra.patientengagement.authentication.login.models

import android.content.Context
import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.core.session.IPETheme

/**
 * The login screens' colours when no organization gives its own.
 */
open class LoginTheme : IPETheme {
    override fun getBrandedColor(context: Context, color: IPETheme.BrandedColor): Int = context.getColor(
        when (color) {
            // The when has no else, so it must cover every BrandedColor; a new constant won't
            // compile until it is mapped here.
            IPETheme.BrandedColor.TINT_COLOR, IPETheme.BrandedColor.LOGIN_BUTTON_COLOR -> R.color.wp_login_tint
            IPETheme.BrandedColor.LOGIN_BUTTON_TEXT_COLOR, IPETheme.BrandedColor.BACKGROUND_COLOR -> R.color.wp_White
            IPETheme.BrandedColor.HEADER_TEXT_COLOR -> R.color.wp_login_header_text
        }
    )
}
