/*
 * Wraps one EditText in a FrameLayout, at full width and wrapped height, and forwards hint changes
 * to it.
 */
package com.brivitra.patientengagement.core.ui

import android.content.Context
import android.widget.EditText
import android.widget.FrameLayout
import androidx.annotation.StringRes

/**
 * A text field: the [editText] with its hint.
 */
class MyChartEditTextView(context: Context) : FrameLayout(context) {
    /**
     * The field is added as a child when constructed, so it is in the layout from the start.
     */
    val editText = EditText(context).also { addView(it, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT) }

    fun setHint(@StringRes resId: Int) = editText.setHint(resId)

    fun setHint(hint: String) {
        editText.hint = hint
    }
}
