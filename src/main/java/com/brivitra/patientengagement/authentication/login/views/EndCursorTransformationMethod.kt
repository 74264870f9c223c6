package com.brivitra.patientengagement.authentication.login.views

import android.graphics.Rect
import android.text.method.TransformationMethod
import android.view.View
import android.widget.EditText

/**
 * Shows the text as it is and puts the cursor at its end when the field gains focus.
 */
class EndCursorTransformationMethod : TransformationMethod {
    override fun getTransformation(source: CharSequence?, view: View?): CharSequence? = source

    override fun onFocusChanged(
        view: View?,
        sourceText: CharSequence?,
        focused: Boolean,
        direction: Int,
        previouslyFocusedRect: Rect?
    ) {
        if (focused && view is EditText) {
            view.setSelection(view.length())
        }
    }
}
