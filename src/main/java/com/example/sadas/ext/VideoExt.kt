package com.example.sadas.ext

import android.content.Context
import androidx.annotation.StringRes
import com.example.sadas.SadaApplication

/** A drama episode's view mode: true for a charged episode. */
val String.isCharge: Boolean get() = this == "charge"

fun showToast(context: Context?, @StringRes id: Int) = (context ?: SadaApplication.application).showToast(id)
