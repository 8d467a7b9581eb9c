/*
 * Converts dp to px by the screen density; for example, 16 dp at density 3 gives 48 px.
 */
package com.example.sadas.utils

import com.example.sadas.SadaApplication

fun Float.dpToPx(): Float = this * SadaApplication.application.resources.displayMetrics.density

/**
 * Both forms would otherwise compile to the same static JVM method.
 */
@JvmName("dpToPxOf")
fun dpToPx(dp: Float): Float = dp.dpToPx()
