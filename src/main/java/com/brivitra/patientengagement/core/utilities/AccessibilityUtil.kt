package com.brivitra.patientengagement.core.utilities

import android.content.Context
import android.view.accessibility.AccessibilityManager

object AccessibilityUtil {
    /** True while an accessibility service, such as a screen reader, is on. */
    fun isAccessibilityEnabled(context: Context): Boolean =
        (context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager).isEnabled
}
