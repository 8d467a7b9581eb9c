package com.example.sadas.utils

import androidx.annotation.DrawableRes

/** How [loadImage] shows an image. */
class ImageOptions() {

    constructor(init: ImageOptions.() -> Unit) : this() {
        init()
    }

    /** Radius in px of all four corners; 0 for none. */
    @set:JvmName("assignCornersRadius")
    var cornersRadius: Int = 0

    /** Radii in px of the top corners only. */
    var topLeftRadius: Float = 0f
    var topRightRadius: Float = 0f
    var circleCrop: Boolean = false
    var blur: Boolean = false

    @DrawableRes
    var placeholder: Int = 0

    @DrawableRes
    var error: Int = 0

    fun setCornersRadius(radius: Int) {
        cornersRadius = radius
    }

    @JvmName("assignError")
    fun setError(@DrawableRes res: Int) {
        error = res
    }
}
