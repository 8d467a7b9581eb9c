package com.example.sadas.a_short_video.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import com.airbnb.lottie.LottieAnimationView
import kotlinx.android.synthetic.main.fragment_short_video_play.*

/** Takes the double-tap heart off the page once it has played. */
internal class LikeAnimatorListener(
    private val fragment: ShortVideoPlayFragment,
    private val view: LottieAnimationView
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        fragment.clRoot?.removeView(view)
    }
}
