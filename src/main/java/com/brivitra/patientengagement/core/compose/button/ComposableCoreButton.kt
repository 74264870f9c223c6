/*
 * Bridges the view-based CoreButton into Compose. Three public composables each fix which icon
 * arguments apply (none, a Drawable, or an image source with caching and a processor) and delegate
 * to the general CoreButton composable. That composable checks that the icon inputs do not
 * conflict and hosts the view through AndroidView. The factory builds and configures a new view
 * once, and the update lambda re-applies every property, including the click listener, so the view
 * follows the latest arguments. Both helpers push the same values through the view's setters,
 * turning Compose colors into ARGB ints and the enabled flag into a disabled flag.
 */
package com.brivitra.patientengagement.core.compose.button

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.viewinterop.AndroidView
import com.brivitra.patientengagement.core.images.IImageDataSource
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.ui.ImageLoaderImageView
import com.brivitra.patientengagement.core.ui.buttons.ButtonOrientation
import com.brivitra.patientengagement.core.ui.buttons.ButtonPriority
import com.brivitra.patientengagement.core.ui.buttons.ButtonTone
import com.brivitra.patientengagement.core.ui.buttons.CoreButton

/**
 * Passes null for drawable, image source and processor and false for cache, so no icon is set at
 * creation, and each update goes through the branch that calls setIcon(null).
 */
@Composable
/**
 * Displays a Compose wrapper around CoreButton.
 *
 * The wrapper forwards updates into the native view binding lambda and keeps the public API focused
 * on button state and styling.
 */
fun PlainCoreButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    type: CoreButton.ButtonType = CoreButton.ButtonType.STANDARD,
    enabled: Boolean = true,
    text: String,
    textColorOverride: Color? = null,
    toneColorOverride: Color? = null,
    priority: ButtonPriority = ButtonPriority.PRIMARY,
    tone: ButtonTone = ButtonTone.POSITIVE,
    theme: IPETheme? = null,
    orientation: ButtonOrientation = ButtonOrientation.HORIZONTAL
) {
    CoreButton(
        onClick = onClick,
        modifier = modifier,
        type = type,
        enabled = enabled,
        text = text,
        textColorOverride = textColorOverride,
        toneColorOverride = toneColorOverride,
        priority = priority,
        tone = tone,
        theme = theme,
        orientation = orientation,
        drawable = null,
        imageSource = null,
        cache = false,
        imageProcessor = null
    )
}

/**
 * Image source and processor are fixed to null, so the require check in CoreButton passes for any
 * drawable, including null.
 */
@Composable
/**
 * Displays a Compose wrapper around CoreButton.
 *
 * The wrapper forwards updates into the native view binding lambda and keeps the public API focused
 * on button state, styling, and an optional icon.
 */
fun ComposeCoreButtonWithIcon(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    type: CoreButton.ButtonType = CoreButton.ButtonType.STANDARD,
    enabled: Boolean = true,
    text: String,
    textColorOverride: Color? = null,
    toneColorOverride: Color? = null,
    priority: ButtonPriority = ButtonPriority.PRIMARY,
    tone: ButtonTone = ButtonTone.POSITIVE,
    theme: IPETheme? = null,
    orientation: ButtonOrientation = ButtonOrientation.HORIZONTAL,
    drawable: Drawable? = null
) {
    CoreButton(
        onClick = onClick,
        modifier = modifier,
        type = type,
        enabled = enabled,
        text = text,
        textColorOverride = textColorOverride,
        toneColorOverride = toneColorOverride,
        priority = priority,
        tone = tone,
        theme = theme,
        orientation = orientation,
        drawable = drawable,
        imageSource = null,
        cache = false,
        imageProcessor = null
    )
}

/**
 * The drawable is fixed to null, so the require check passes whatever image source and processor
 * are given. A null imageSource falls through to the no-icon branch.
 */
@Composable
/**
 * Displays a Compose wrapper around CoreButton.
 *
 * The wrapper forwards updates into the native view binding lambda and keeps the public API focused
 * on button state, styling, and optional image content.
 */
fun ComposeCoreButtonWithImage(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    type: CoreButton.ButtonType = CoreButton.ButtonType.STANDARD,
    enabled: Boolean = true,
    text: String,
    textColorOverride: Color? = null,
    toneColorOverride: Color? = null,
    priority: ButtonPriority = ButtonPriority.PRIMARY,
    tone: ButtonTone = ButtonTone.POSITIVE,
    theme: IPETheme? = null,
    orientation: ButtonOrientation = ButtonOrientation.HORIZONTAL,
    imageSource: IImageDataSource? = null,
    cache: Boolean = false,
    imageProcessor: ImageLoaderImageView.IImageProcessor? = null
) {
    CoreButton(
        onClick = onClick,
        modifier = modifier,
        type = type,
        enabled = enabled,
        text = text,
        textColorOverride = textColorOverride,
        toneColorOverride = toneColorOverride,
        priority = priority,
        tone = tone,
        theme = theme,
        orientation = orientation,
        drawable = null,
        imageSource = imageSource,
        cache = cache,
        imageProcessor = imageProcessor
    )
}

/**
 * Compose wrapper around CoreButton.
 *
 * Callers can pass a [theme] override, which is forwarded into CoreButton.
 */
@Composable
fun CoreButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    type: CoreButton.ButtonType = CoreButton.ButtonType.STANDARD,
    enabled: Boolean = true,
    text: String,
    textColorOverride: Color? = null,
    toneColorOverride: Color? = null,
    priority: ButtonPriority = ButtonPriority.PRIMARY,
    tone: ButtonTone = ButtonTone.POSITIVE,
    theme: IPETheme? = null,
    orientation: ButtonOrientation = ButtonOrientation.HORIZONTAL,
    drawable: Drawable? = null,
    imageSource: IImageDataSource? = null,
    cache: Boolean = false,
    imageProcessor: ImageLoaderImageView.IImageProcessor? = null
) {
    // A drawable may not be combined with an image source or a processor. For example, a drawable
    // plus a non-null imageProcessor fails here with IllegalArgumentException during composition.
    // The cache flag is not checked.
    require(drawable == null || (imageSource == null && imageProcessor == null)) {
        "Only one of drawable or imageSource should be provided"
    }

    // Tags the hosted view's node with the Button role, so accessibility services announce it as a
    // button alongside the caller's modifier.
    val semanticsModifier = modifier.semantics {
        role = Role.Button
    }

    // The factory runs when the view is first created. Update runs right after that and again on
    // recompositions, so on the first frame every property is set twice with the same values.
    AndroidView(
        factory = { context ->
            createCoreButton(
                type = type,
                text = text,
                textColorOverride = textColorOverride,
                toneColorOverride = toneColorOverride,
                enabled = enabled,
                priority = priority,
                tone = tone,
                theme = theme,
                orientation = orientation,
                drawable = drawable,
                imageSource = imageSource,
                imageCache = cache,
                imageProcessor = imageProcessor,
                onClick = onClick,
                context = context
            )
        },
        modifier = semanticsModifier,
        update = { button ->
            bindCoreButton(
                type = type,
                text = text,
                textColorOverride = textColorOverride,
                toneColorOverride = toneColorOverride,
                priority = priority,
                tone = tone,
                theme = theme,
                orientation = orientation,
                enabled = enabled,
                drawable = drawable,
                imageSource = imageSource,
                imageCache = cache,
                imageProcessor = imageProcessor,
                onClick = onClick,
                button = button
            )
        }
    )
}

/**
 * The call below resolves to the view class constructor rather than the composable of the same
 * name, because no composable overload takes a single Context. The icon block has no else branch,
 * so with neither drawable nor imageSource no icon setter is called.
 */
private fun createCoreButton(
    type: CoreButton.ButtonType,
    text: String,
    textColorOverride: Color?,
    toneColorOverride: Color?,
    enabled: Boolean,
    priority: ButtonPriority,
    tone: ButtonTone,
    theme: IPETheme?,
    orientation: ButtonOrientation,
    drawable: Drawable?,
    imageSource: IImageDataSource?,
    imageCache: Boolean,
    imageProcessor: ImageLoaderImageView.IImageProcessor?,
    onClick: () -> Unit,
    context: Context
): CoreButton {
    // This call resolves to the view class constructor, not the composable of the same name,
    // because no composable overload takes a single Context.
    return CoreButton(context).apply {
        // Lets the view take focus from a keyboard, but not from a touch, so the first tap clicks,
        // and marks it as important for accessibility.
        isFocusable = true
        isFocusableInTouchMode = false
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES

        setType(type)
        setText(text)
        // Compose colors become ARGB ints for the view. A null override stays null instead of
        // becoming a color value.
        setTextColorOverride(textColorOverride?.toArgb())
        setToneColorOverride(toneColorOverride?.toArgb())
        // The view takes a disabled flag, so the composable's enabled value is inverted.
        setDisabled(!enabled)
        setPriority(priority)
        setTone(tone)
        setThemeOverride(theme)
        setOrientation(orientation)
        // A drawable takes precedence over an image source. The earlier require check already
        // ensures that imageSource and imageProcessor are null whenever a drawable is present.
        when {
            drawable != null -> setIcon(drawable)
            imageSource != null -> setIconImage(imageSource, imageCache, imageProcessor)
        }

        // Wraps onClick so the View argument passed by the listener is ignored.
        setOnClickListener {
            onClick()
        }
    }
}

/**
 * Re-applies every argument to an existing view on each update call. Setters are called even when
 * values have not changed, so this relies on the view's setters being fine to call repeatedly.
 */
private fun bindCoreButton(
    type: CoreButton.ButtonType,
    text: String,
    textColorOverride: Color?,
    toneColorOverride: Color?,
    priority: ButtonPriority,
    tone: ButtonTone,
    theme: IPETheme?,
    orientation: ButtonOrientation,
    enabled: Boolean,
    drawable: Drawable?,
    imageSource: IImageDataSource?,
    imageCache: Boolean,
    imageProcessor: ImageLoaderImageView.IImageProcessor?,
    onClick: () -> Unit,
    button: CoreButton
) {
    button.setType(type)
    button.setText(text)
    // Same conversion as at creation. A null color passes through as null on every update.
    button.setTextColorOverride(textColorOverride?.toArgb())
    button.setToneColorOverride(toneColorOverride?.toArgb())
    button.setPriority(priority)
    button.setTone(tone)
    button.setThemeOverride(theme)
    button.setOrientation(orientation)
    button.setDisabled(!enabled)
    // Unlike the factory, this block has an else branch that calls setIcon(null). A button that
    // later gets neither a drawable nor an image source therefore has its icon cleared.
    when {
        drawable != null -> button.setIcon(drawable)
        imageSource != null -> button.setIconImage(
            imageSource,
            imageCache,
            imageProcessor
        )
        else -> button.setIcon(null)
    }

    // Replaces the listener on every update so clicks call the most recent onClick lambda. Without
    // this, the view would keep calling the lambda captured when the factory ran.
    button.setOnClickListener {
        onClick()
    }
}
