/*
 * Maps each FontRamp to a fixed size, weight and colour, which callers read as an ITextStyle
 * through textStyleFor.
 */
package com.brivitra.patientengagement.core.ui

import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import com.brivitra.patientengagement.core.session.theme.styles.ITextStyle
import com.brivitra.patientengagement.core.session.theme.styles.TextWeight

/**
 * The text styles of the [FontRamp].
 */
object MyChartTextView {
    private const val DISABLED_COLOR = 0xFF9E9E9E.toInt()

    private class RampStyle(
        override val fontSize: Int,
        override val fontWeight: TextWeight,
        private val color: Int
    ) : ITextStyle {
        // Disabled text uses one shared colour, whatever the ramp.
        override fun getColor(disabled: Boolean) = if (disabled) DISABLED_COLOR else color
    }

    private val styles = mapOf(
        FontRamp.H1 to RampStyle(24, TextWeight.BOLD, 0xFF212121.toInt()),
        FontRamp.Body to RampStyle(16, TextWeight.REGULAR, 0xFF212121.toInt()),
        FontRamp.Subtle to RampStyle(14, TextWeight.REGULAR, 0xFF616161.toInt())
    )

    /**
     * getValue throws if a ramp has no entry, so a new FontRamp value needs a line in styles.
     */
    fun textStyleFor(fontRamp: FontRamp): ITextStyle = styles.getValue(fontRamp)
}
