// Stand-in for the app's wrapper of the ByteDance/Pangle ad SDK: it starts at once, never fills an ad, never rewards.
package com.example.sadas.a_ttadv.request

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.example.sadas.store.advIsStartSuccess

object TTAdManagerHolder {
    fun init(context: Context) {
        advIsStartSuccess.value = true
    }
}

/** Ads kept for the play pages. */
interface AdvQueue {
    fun destroy()
}

/** No ad is ever loaded, so there is none to keep. */
var advQueue: AdvQueue? = null

/** A reward video for [type]: none is ever filled, so [onShow] hears false and [onReward] never runs. */
fun loadRewardAd(
    activity: FragmentActivity, type: Int, mediaId: String, subEpisodeId: String,
    onShow: (Boolean) -> Unit, onReward: (Boolean) -> Unit
) = onShow(false)

/** A native ad [width] dp wide: none is ever filled, so neither callback runs. */
fun loadNativeAd(activity: Activity, onAdView: (View) -> Unit, onClose: () -> Unit, width: Int) {}
