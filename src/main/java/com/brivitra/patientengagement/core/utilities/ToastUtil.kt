/*
 * Creates toasts from a string resource or from text but does not show them, so callers must call
 * show() themselves.
 */
package com.brivitra.patientengagement.core.utilities

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes

object ToastUtil {
    /**
     * duration takes Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
     */
    fun makeToast(context: Context, @StringRes resId: Int, duration: Int): Toast = Toast.makeText(context, resId, duration)

    fun makeToast(context: Context, text: String, duration: Int): Toast = Toast.makeText(context, text, duration)
}
