package com.brivitra.patientengagement.core.utilities

import android.graphics.drawable.Drawable
import androidx.annotation.ColorInt

object UiUtil {
    /** Tints the drawable itself; mutate() keeps the tint off other drawables of the same image. */
    fun tintDrawable(drawable: Drawable, @ColorInt color: Int) {
        drawable.mutate().setTint(color)
    }
}
