/*
 * Hosts a three-page history screen: a ViewPager holds three HistoryFragment pages built with the
 * arguments 6, 3 and 2, and three tab labels jump to pages 0, 1 and 2. A page-change listener
 * recolors the labels so only the selected one uses text_color_seven. The screen opens on the last
 * page.
 */
package com.example.sadas.ui.history

import androidx.viewpager.widget.ViewPager
import com.example.sadas.R
import com.example.sadas.base.BaseFragmentPagerAdapter
import com.example.sadas.base.BaseViewModel
import com.example.sadas.base.BaseVmFragment
import com.example.sadas.ext.getColorCompat
import com.example.sadas.ext.singleClick
import kotlinx.android.synthetic.main.fragment_short_video_and_sound_book_history.*

class ShortVideoAndSoundBookHistoryFragment : BaseVmFragment<BaseViewModel>() {
    override fun viewModelClass() = BaseViewModel::class.java

    override fun layoutRes() = R.layout.fragment_short_video_and_sound_book_history

    override fun initView() {
        // There are three pages, so a limit of 3 keeps every page alive while another is shown,
        // and switching tabs never rebuilds a HistoryFragment.
        vpHistoryContent.offscreenPageLimit = 3//设置缓存三个界面
        vpHistoryContent.adapter = BaseFragmentPagerAdapter(
            childFragmentManager, listOf(

                HistoryFragment.newInstance(6),
                HistoryFragment.newInstance(3),
                HistoryFragment.newInstance(2)
            )
        )
    }

    override fun initListener() {
        tvNovelTab.singleClick {
            vpHistoryContent.currentItem = 0
        }

        tvShortVideoTab.singleClick {
            vpHistoryContent.currentItem = 1
        }

        tvSoundBookTab.singleClick {
            vpHistoryContent.currentItem = 2
        }

        vpHistoryContent.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {

            override fun onPageSelected(position: Int) {
                tvNovelTab.setTextColor(context.getColorCompat(if (position == 0) R.color.text_color_seven else R.color.text_color_thirteen))
                tvShortVideoTab.setTextColor(context.getColorCompat(if (position == 1) R.color.text_color_seven else R.color.text_color_thirteen))
                tvSoundBookTab.setTextColor(context.getColorCompat(if (position == 2) R.color.text_color_seven else R.color.text_color_thirteen))
            }
        })
        // This runs after the listener is registered, so the jump from page 0 to page 2 fires
        // onPageSelected(2) and the tab colors match the page; false skips the scroll animation.
        vpHistoryContent.setCurrentItem(2, false)
    }

    companion object {
        fun newInstance(): ShortVideoAndSoundBookHistoryFragment {
            return ShortVideoAndSoundBookHistoryFragment()
        }
    }
}
