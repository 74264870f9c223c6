package com.brivitra.patientengagement.core.compose

import androidx.annotation.ColorInt
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.sp

import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import com.brivitra.patientengagement.core.ui.MyChartTextView

/**
 * One run of text whose style comes from fontRamp, adjusted by attributes and the optional
 * overrides when appended to an AnnotatedString.
 */
data class MyChartTextSegment(
    val text: String,
    val fontRamp: FontRamp,
    val attributes: List<MyChartTextSegmentAttribute> = emptyList(),
    @ColorInt val overrideColor: Int? = null,
    val overrideFontSizeRef: FontRamp? = null
)
{
    fun applySpanStyle(builder: AnnotatedString.Builder)
    {
        val textStyle = MyChartTextView.textStyleFor(fontRamp)
        // overrideColor wins over the ramp's colour.
        val color = Color(overrideColor ?: textStyle.getColor(false))
        // overrideFontSizeRef changes only the size; colour and weight still come from fontRamp.
        val size = overrideFontSizeRef?.let {
            MyChartTextView.textStyleFor(it).fontSize.toFloat().sp
        } ?: textStyle.fontSize.toFloat().sp
        val decoration = if (attributes.contains(MyChartTextSegmentAttribute.UNDERLINE))
        {
            TextDecoration.Underline
        }
        else
        {
            TextDecoration.None
        }
        // BOLD forces bold; otherwise the ramp's own weight is used.
        val weight = if (attributes.contains(MyChartTextSegmentAttribute.BOLD))
        {
            FontWeight.Bold
        }
        else
        {
            textStyle.fontWeight.toCompose()
        }

        val spanStyle = SpanStyle(
            color = color,
            fontSize = size,
            fontWeight = weight,
            textDecoration = decoration
        )

        // Popped in finally so text appended later does not inherit this style.
        val index = builder.pushStyle(spanStyle)
        try
        {
            builder.append(text)
        }
        finally
        {
            builder.pop(index)
        }
    }

    companion object
    {
        private fun splitAroundSubstring(string: String, substring: String): List<String>
        {
            // Wraps each case-sensitive occurrence in markers, then splits on them. For "abcab"
            // around "ab" this gives ["", "ab", "c", "ab", ""]. Edge pieces can be empty, and any
            // "~|~" already in the string also splits.
            return string.replace(substring, "~|~$substring~|~").split("~|~")
        }
        /**
         * @param text The string to search through and apply styles
         * @param substringToStyle Search [text] for this string
         * @param textStyle The styling to apply to all substrings found that don't match
         *      [substringToStyle]
         * @param substringStyle The styling to apply to the [substringToStyle] found
         * @return A [List] of [MyChartTextSegment] objects representing all substrings found in [text]
         */
        fun styleSubstrings(
            text: String,
            substringToStyle: String,
            textStyle: MyChartTextSegment,
            substringStyle: MyChartTextSegment

        ): List<MyChartTextSegment>
        {
            //split around substring to highlight, keep substring, create list of styled text segments
            return splitAroundSubstring(text, substringToStyle).map {
                // Matching ignores case, while the split does not. A whole piece like "AB" still
                // gets substringStyle when searching "ab".
                if (it.equals(substringToStyle, true))
                {
                    // Every style of the template is copied; only the text changes.
                    MyChartTextSegment(
                        it,
                        substringStyle.fontRamp,
                        substringStyle.attributes,
                        overrideColor = substringStyle.overrideColor,
                        overrideFontSizeRef = substringStyle.overrideFontSizeRef
                    )
                }
                else
                {
                    MyChartTextSegment(
                        it,
                        textStyle.fontRamp,
                        textStyle.attributes,
                        overrideColor = textStyle.overrideColor,
                        overrideFontSizeRef = textStyle.overrideFontSizeRef
                    )
                }
            }
        }
    }
}
