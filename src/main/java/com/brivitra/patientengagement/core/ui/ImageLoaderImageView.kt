package com.brivitra.patientengagement.core.ui

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.appcompat.widget.AppCompatImageView
import com.brivitra.patientengagement.core.images.IImageDataSource

/**
 * Shows the image of an [IImageDataSource], passed through an optional [IImageProcessor].
 */
class ImageLoaderImageView(context: Context) : AppCompatImageView(context) {
    /** Changes a loaded image before it is shown, e.g. tints it, and returns the image to show. */
    fun interface IImageProcessor {
        fun process(drawable: BitmapDrawable): BitmapDrawable
    }

    private var loadedSource: IImageDataSource? = null

    /**
     * Shows [placeholder] while there is no source and [error] when the source has no image. With
     * [cache] true, the image already shown for the same source is kept instead of loaded again.
     */
    fun setImageAndLoad(
        source: IImageDataSource?,
        placeholder: Drawable?,
        error: Drawable?,
        cache: Boolean?,
        processor: IImageProcessor?
    ) {
        if (cache == true && source != null && source === loadedSource) return
        val image = source?.loadImage(context)
        loadedSource = if (image != null) source else null
        setImageDrawable(
            when {
                source == null -> placeholder
                image == null -> error
                else -> processor?.process(image) ?: image
            }
        )
    }
}
