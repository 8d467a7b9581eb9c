package com.example.sadas.typeface

import android.graphics.Typeface

/** The typeface for Uyghur text: the system sans-serif, which covers the Arabic script. */
val SADA_UY_TYPEFACE: Typeface? = Typeface.create("sans-serif", Typeface.NORMAL)
