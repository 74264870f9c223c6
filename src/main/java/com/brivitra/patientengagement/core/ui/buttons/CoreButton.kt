/*
 * Builds a button as a LinearLayout that holds an icon and a label. Each colour-related setter
 * stores its value and calls restyle, which recomputes background, text colour and underline from
 * all stored values together, so these setters can be called in any order. The icon, orientation
 * and disabled setters change the views directly without restyling. The tint for POSITIVE and
 * CUSTOM tones comes from the theme override, then the current theme in ContextProvider, then a
 * default.
 */
package com.brivitra.patientengagement.core.ui.buttons

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.appcompat.content.res.AppCompatResources
import com.brivitra.patientengagement.core.images.IImageDataSource
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.ui.ImageLoaderImageView
import kotlin.math.roundToInt

/** How strongly a button stands out: filled, outlined or text only. */
enum class ButtonPriority { PRIMARY, SECONDARY, TERTIARY }

/** The colour of a button: the theme's tint, grey, red, or the button's tone colour override. */
enum class ButtonTone { POSITIVE, NEUTRAL, NEGATIVE, CUSTOM }

/** Whether the icon sits before the text or above it. */
enum class ButtonOrientation { HORIZONTAL, VERTICAL }

/**
 * The app's button: a text with an optional icon, coloured by its tone and drawn by its priority.
 * A LINK button is underlined text only.
 */
class CoreButton(context: Context) : LinearLayout(context) {
    enum class ButtonType { STANDARD, LINK }

    private val icon = ImageLoaderImageView(context).apply { visibility = GONE }
    private val label = TextView(context).apply {
        gravity = Gravity.CENTER
        textSize = 16f
    }
    private var type = ButtonType.STANDARD
    private var priority = ButtonPriority.PRIMARY
    private var tone = ButtonTone.POSITIVE
    private var theme: IPETheme? = null
    private var textColorOverride: Int? = null
    private var toneColorOverride: Int? = null

    init {
        gravity = Gravity.CENTER
        minimumHeight = dp(48)
        setPadding(dp(16), dp(8), dp(16), dp(8))
        val ripple = TypedValue()
        // The platform's selectable background becomes the foreground, so touches show a ripple
        // while restyle stays free to replace the background.
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, ripple, true)
        foreground = AppCompatResources.getDrawable(context, ripple.resourceId)
        addView(icon, LayoutParams(dp(24), dp(24)))
        addView(label)
        // This must come after addView, because setOrientation casts the icon's layoutParams,
        // which are null until the icon is added.
        setOrientation(ButtonOrientation.HORIZONTAL)
        restyle()
    }

    fun setType(type: ButtonType) {
        this.type = type
        restyle()
    }

    fun setText(text: String) {
        label.text = text
    }

    fun setTextColorOverride(@ColorInt color: Int?) {
        textColorOverride = color
        restyle()
    }

    fun setToneColorOverride(@ColorInt color: Int?) {
        toneColorOverride = color
        restyle()
    }

    fun setDisabled(disabled: Boolean) {
        // Turning off isEnabled stops clicks, and halving alpha is the only visual cue, since this
        // setter does not restyle.
        isEnabled = !disabled
        alpha = if (disabled) 0.5f else 1f
    }

    fun setPriority(priority: ButtonPriority) {
        this.priority = priority
        restyle()
    }

    fun setTone(tone: ButtonTone) {
        this.tone = tone
        restyle()
    }

    /** The theme whose tint colours a POSITIVE button; null takes the current organization's. */
    fun setThemeOverride(theme: IPETheme?) {
        this.theme = theme
        restyle()
    }

    fun setOrientation(orientation: ButtonOrientation) {
        val vertical = orientation == ButtonOrientation.VERTICAL
        // Passing an Int calls LinearLayout's own setOrientation, not this method. The icon gets
        // an 8dp gap after it when horizontal, or a 4dp gap below it when vertical.
        setOrientation(if (vertical) VERTICAL else HORIZONTAL)
        (icon.layoutParams as LayoutParams).setMargins(0, 0, if (vertical) 0 else dp(8), if (vertical) dp(4) else 0)
    }

    fun setIcon(drawable: Drawable?) {
        icon.setImageDrawable(drawable)
        icon.visibility = if (drawable == null) GONE else VISIBLE
    }

    fun setIconImage(source: IImageDataSource, cache: Boolean, processor: ImageLoaderImageView.IImageProcessor?) {
        // With null placeholder and error, a source that has no image leaves the icon blank but
        // VISIBLE, so it still takes its 24dp.
        icon.setImageAndLoad(source, null, null, cache, processor)
        icon.visibility = VISIBLE
    }

    private fun restyle() {
        // A tone override wins over everything. For example, NEGATIVE with no override gives
        // NEGATIVE_COLOR, and POSITIVE with no theme set anywhere gives DEFAULT_TINT_COLOR.
        val toneColor = toneColorOverride ?: when (tone) {
            ButtonTone.NEUTRAL -> NEUTRAL_COLOR
            ButtonTone.NEGATIVE -> NEGATIVE_COLOR
            else -> (theme ?: ContextProvider.getCurrentTheme())
                ?.getBrandedColor(context, IPETheme.BrandedColor.TINT_COLOR) ?: DEFAULT_TINT_COLOR
        }
        val link = type == ButtonType.LINK
        // LINK ignores priority, giving no background and underlined text in the tone colour.
        // PRIMARY fills with the tone colour and uses white text, SECONDARY draws a 1dp outline,
        // and TERTIARY has no background.
        val filled = !link && priority == ButtonPriority.PRIMARY
        background = if (link || priority == ButtonPriority.TERTIARY) null else GradientDrawable().apply {
            cornerRadius = dp(8).toFloat()
            if (filled) setColor(toneColor) else setStroke(dp(1), toneColor)
        }
        label.setTextColor(textColorOverride ?: if (filled) Color.WHITE else toneColor)
        // Only the underline bit is set or cleared, so the label's other paint flags stay as they
        // are.
        label.paintFlags = if (link) {
            label.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        } else {
            label.paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()
        }
    }

    /**
     * The product is rounded to whole pixels, so at density 2.625, 16dp becomes 42px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).roundToInt()

    private companion object {
        const val DEFAULT_TINT_COLOR = 0xFF1565C0.toInt()
        const val NEUTRAL_COLOR = 0xFF424242.toInt()
        const val NEGATIVE_COLOR = 0xFFC62828.toInt()
    }
}
