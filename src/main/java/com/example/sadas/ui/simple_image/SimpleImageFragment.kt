/*
 * Shows one drawable, given by resource id, in an ImageView that fills the page.
 */
package com.example.sadas.ui.simple_image

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

/** One picture filling the page. */
class SimpleImageFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        ImageView(inflater.context).apply {
            // FIT_XY stretches the picture to the view's size without keeping its aspect ratio.
            scaleType = ImageView.ScaleType.FIT_XY
            // Built any way other than through newInstance, the fragment has no arguments, and
            // requireArguments() throws.
            setImageResource(requireArguments().getInt(RES_ID))
        }

    companion object {
        private const val RES_ID = "resId"

        fun newInstance(@DrawableRes resId: Int) = SimpleImageFragment().apply { arguments = bundleOf(RES_ID to resId) }
    }
}
