package com.example.sadas.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.example.sadas.store.isUy
import com.example.sadas.typeface.SADA_UY_TYPEFACE

/** The app's text view: Uyghur text uses the app's Uyghur typeface. */
class SadaTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {
    init {
        if (isUy()) setTypeface(SADA_UY_TYPEFACE, typeface?.style ?: 0)
    }
}
