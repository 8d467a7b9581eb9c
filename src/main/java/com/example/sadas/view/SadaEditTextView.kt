package com.example.sadas.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import com.example.sadas.store.isUy
import com.example.sadas.typeface.SADA_UY_TYPEFACE

/** The app's edit text: Uyghur text uses the app's Uyghur typeface. */
class SadaEditTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {
    init {
        if (isUy()) setTypeface(SADA_UY_TYPEFACE, typeface?.style ?: 0)
    }
}
