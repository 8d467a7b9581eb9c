package com.example.sadas.ui.have_fun

import com.example.sadas.base.TemplateTabFragment
import com.example.sadas.brvah.provider.MediaStaggeredProvider
import com.example.sadas.brvah.provider.TemplateBase

/** The single page of the simplified home (teenager mode, or no short dramas): the audio books of tab 1, without VIP flags. */
class HaveFunFragment : TemplateTabFragment("haveFunPage") {
    override fun providers() = listOf(MediaStaggeredProvider(openMedia, pageId, radius = 12f, isHaveFun = true))

    override fun shown(list: List<TemplateBase>) = list.filter { it.type == 0 }

    companion object {
        fun newInstance() = HaveFunFragment()
    }
}
