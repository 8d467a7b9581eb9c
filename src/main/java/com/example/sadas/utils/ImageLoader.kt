/*
 * Loads images with Glide from a URL or a drawable id into an ImageView. The transformation chain
 * is built from ImageOptions: centre crop, then an optional blur, then at most one corner
 * treatment. Placeholder and error drawables are set only when they are non-zero.
 * BlurTransformation supplies the blur with its own cache key.
 */
package com.example.sadas.utils

import android.graphics.Bitmap
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.Transformation
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.GranularRoundedCorners
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import java.security.MessageDigest

/** Loads [url] (a URL or a drawable id) into this view as [options] say. */
fun ImageView.loadImage(url: Any?, options: ImageOptions = ImageOptions()) {
    // Centre crop always comes first, so blur and corners work on the cropped picture.
    val transformations = mutableListOf<Transformation<Bitmap>>(CenterCrop())
    if (options.blur) transformations += BlurTransformation
    // Only one corner treatment applies: circle crop wins over cornersRadius, which wins over the
    // top radii.
    when {
        options.circleCrop -> transformations += CircleCrop()
        options.cornersRadius > 0 -> transformations += RoundedCorners(options.cornersRadius)
        options.topLeftRadius > 0 || options.topRightRadius > 0 ->
            transformations += GranularRoundedCorners(options.topLeftRadius, options.topRightRadius, 0f, 0f)
    }
    var request = Glide.with(this).load(url).transform(*transformations.toTypedArray())
    // A resource id of 0 means none.
    if (options.placeholder != 0) request = request.placeholder(options.placeholder)
    if (options.error != 0) request = request.error(options.error)
    request.into(this)
}

/**
 * Both functions would otherwise share one JVM signature, since nullability does not change it.
 */
@JvmName("loadImageInto")
fun loadImage(imageView: ImageView, url: Any?, options: ImageOptions? = null) =
    imageView.loadImage(url, options ?: ImageOptions())

/** A soft blur: the picture shrunk to an eighth and drawn back at full size with filtering. */
private object BlurTransformation : BitmapTransformation() {
    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        // The coercion keeps each side at least 1 px, so pictures smaller than 8 px still scale;
        // for example, 100×60 shrinks to 12×7 and then returns to 100×60.
        val small = Bitmap.createScaledBitmap(
            toTransform, (toTransform.width / 8).coerceAtLeast(1), (toTransform.height / 8).coerceAtLeast(1), true
        )
        return Bitmap.createScaledBitmap(small, toTransform.width, toTransform.height, true)
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        // A fixed key keeps blurred results in Glide's disk cache apart from unblurred ones.
        messageDigest.update("sada.blur".toByteArray())
    }
}
