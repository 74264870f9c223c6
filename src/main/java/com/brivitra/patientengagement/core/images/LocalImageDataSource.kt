package com.brivitra.patientengagement.core.images

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.toBitmap

/**
 * An image the app holds itself: a drawable resource or a bitmap drawable.
 */
class LocalImageDataSource(private val drawable: BitmapDrawable) : IImageDataSource {
    /**
     * Rasterizes the resource once, at construction. The !! throws if the id does not resolve to a
     * drawable.
     */
    constructor(context: Context, @DrawableRes resId: Int) : this(
        BitmapDrawable(context.resources, AppCompatResources.getDrawable(context, resId)!!.toBitmap())
    )

    /**
     * Each call wraps the same bitmap in a new drawable, so tinting one result leaves the others
     * unchanged.
     */
    override fun loadImage(context: Context) = BitmapDrawable(context.resources, drawable.bitmap)
}
