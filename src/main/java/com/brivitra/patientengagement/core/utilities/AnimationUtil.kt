package com.brivitra.patientengagement.core.utilities

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.View
import androidx.annotation.ColorInt

object AnimationUtil {
    /** Shows the view by fading it in over [duration] ms, -1 for the system's short animation time. */
    @JvmStatic
    fun fadeIn(context: Context, view: View, duration: Int) {
        if (view.visibility != View.VISIBLE) view.alpha = 0f
        view.visibility = View.VISIBLE
        view.animate().alpha(1f).setDuration(durationOf(context, duration))
    }

    /** Fades the view out over [duration] ms (-1: the short animation time), then makes it invisible. */
    @JvmStatic
    fun fadeOut(context: Context, view: View, duration: Int) {
        if (view.visibility != View.VISIBLE) return
        view.animate().alpha(0f).setDuration(durationOf(context, duration))
            .withEndAction { view.visibility = View.INVISIBLE }
    }

    /** An animator, not yet started, of the drawable's colour to [toColor]; it stops [previous]. */
    @JvmStatic
    fun animateColor(drawable: ColorDrawable, previous: ObjectAnimator?, @ColorInt toColor: Int, duration: Long): ObjectAnimator {
        previous?.cancel()
        return ObjectAnimator.ofArgb(drawable, "color", drawable.color, toColor).setDuration(duration)
    }

    private fun durationOf(context: Context, duration: Int) =
        if (duration == -1) context.resources.getInteger(android.R.integer.config_shortAnimTime).toLong() else duration.toLong()
}
