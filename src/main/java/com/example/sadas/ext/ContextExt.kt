/*
 * Context helpers that fall back to the application when the context is null, plus shortcuts for
 * toasts, screen size and opening the browser. Each pair with a @JvmName exposes one value both as
 * an extension and as a plain function. Without the rename, the two forms would compile to the
 * same JVM signature.
 */
package com.example.sadas.ext

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.example.sadas.SadaApplication
import com.example.sadas.utils.ToastUtils

/** A string of this context, or of the application when there is none. */
fun Context?.getStringCompat(@StringRes id: Int): String =
    (this ?: SadaApplication.application).getString(id)

/**
 * Renamed because this function and the extension above would otherwise both compile to
 * getStringCompat(Context, int).
 */
@JvmName("getStringCompatOf")
fun getStringCompat(context: Context?, @StringRes id: Int): String = context.getStringCompat(id)

/**
 * A null context reads the colour from the application's resources.
 */
fun Context?.getColorCompat(@ColorRes id: Int): Int =
    ContextCompat.getColor(this ?: SadaApplication.application, id)

@JvmName("getColorCompatOf")
fun getColorCompat(context: Context?, @ColorRes id: Int): Int = context.getColorCompat(id)

fun Context.showToast(@StringRes id: Int) = ToastUtils.showToast(this, getString(id))

/**
 * A null message returns early and shows no toast.
 */
fun Context.showToast(msg: String?) {
    ToastUtils.showToast(this, msg ?: return)
}

/**
 * The width in pixels, not dp, as this context's resources currently report it.
 */
val Context.screenWidth: Int
    @JvmName("screenWidthOf") get() = resources.displayMetrics.widthPixels

val Context.screenHeight: Int
    @JvmName("screenHeightOf") get() = resources.displayMetrics.heightPixels

fun getScreenWidth(context: Context): Int = context.screenWidth

/**
 * Renamed because it would otherwise clash with getScreenWidth(Context) above on the JVM.
 */
@JvmName("getScreenWidthExt")
fun Context.getScreenWidth(): Int = screenWidth

fun getScreenHeight(context: Context): Int = context.screenHeight

@JvmName("getScreenHeightExt")
fun Context.getScreenHeight(): Int = screenHeight

/** Opens [url] in the browser. */
fun Context.openBrowserWithUrl(url: String) = startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
