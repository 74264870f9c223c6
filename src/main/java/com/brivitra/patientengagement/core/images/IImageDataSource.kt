package com.brivitra.patientengagement.core.images

import android.content.Context
import android.graphics.drawable.BitmapDrawable

/**
 * Where an image comes from; ImageLoaderImageView shows what [loadImage] gives.
 */
interface IImageDataSource {
    /** A new drawable of the image each call (callers may tint it), or null if there is none. */
    fun loadImage(context: Context): BitmapDrawable?
}
