/*
 * Hosts the search results as four ViewPager pages, each a SearchResultFragment, with types 3, 2,
 * 1 and 0 in page order. The type-0 "all" page at index 3 is shown first. The current key lives in
 * searchKey: search() marks every page unloaded but searches only the visible one, and the
 * page-change listener searches each page as it is selected. An event-bus message picks a page by
 * result type, and setCurrentItem restyles the tab titles so the selected one is bold. initData
 * must run before search(), which casts the pager adapter that initData installs.
 */
package com.example.sadas.search.ui

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.os.Bundle
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import com.example.sadas.R
import com.example.sadas.base.BaseFragmentPagerAdapter
import com.example.sadas.base.BaseVmFragment
import com.example.sadas.ext.getColorCompat
import com.example.sadas.ext.getStringCompat
import com.example.sadas.search.viewmodel.SearchResultViewModel
import com.example.sadas.store.isUy
import com.example.sadas.typeface.SADA_UY_TYPEFACE
import com.jeremyliao.liveeventbus.LiveEventBus
import com.ogaclejapan.smarttablayout.SmartTabLayout

class SearchResultParentFragment : BaseVmFragment<SearchResultViewModel>() {

    /**
     * Starts at 3 to match the page initData opens, so a search() before any swipe goes to the
     * "all" page.
     */
    private var curPosition = 3

    override fun layoutRes(): Int {
        return R.layout.fragment_search_result_parent
    }

    override fun viewModelClass(): Class<SearchResultViewModel> {
        return SearchResultViewModel::class.java
    }

    override fun initObserver() {
        super.initObserver()
        LiveEventBus.get("REPLACE_SEARCH_RESULT_PAGE", Int::class.java).observe(this, Observer<Int> {
            // Maps a result type to the page that holds it: 1 goes to page 2, 2 to page 1, 3 to
            // page 0, and anything else, such as 0, goes to the "all" page 3. When this changes
            // the page, onPageSelected runs and searches that page.
            requireView().findViewById<ViewPager>(R.id.vp).currentItem = when (it) {
                1 -> 2
                2 -> 1
                3 -> 0
                else -> 3
            }
        })
    }

    fun search(searchKey: String) {
        this.searchKey = searchKey
        val adapter = requireView().findViewById<ViewPager>(R.id.vp).adapter as BaseFragmentPagerAdapter
        // Every page is reset so the new key takes effect everywhere, but only the page at
        // curPosition searches now; the others search when onPageSelected reaches them.
        for (i in 0 until adapter.count) {
            val positionFragment = getPositionFragment(i)
            positionFragment.isLoaded = false
            if (i == curPosition) {
                positionFragment.search(searchKey)
            }
        }
    }

    companion object {
        private const val PAGE_ID = "SearchFragment"

        fun newInstance(searchKey: String, searchKeyList: String): SearchResultParentFragment {
            val args = Bundle()
            val fragment = SearchResultParentFragment()
            args.putString("searchKey", searchKey)
            args.putString("searchKeyList", searchKeyList)
            fragment.arguments = args
            return fragment
        }
    }

    var searchKey = ""

    override fun initData() {
        super.initData()
        // If the arguments or the key are missing, the search key falls back to an empty string.
        val searchKey = arguments?.getString("searchKey") ?: ""
        this.searchKey = searchKey
        requireView().findViewById<ViewPager>(R.id.vp).adapter =
            BaseFragmentPagerAdapter(
                childFragmentManager,
                listOf(
                    SearchResultFragment.newInstance(3, arguments?.getString("searchKeyList")?:""),
                    SearchResultFragment.newInstance(2, arguments?.getString("searchKeyList")?:""),
                    SearchResultFragment.newInstance(1, arguments?.getString("searchKeyList")?:""),
                    SearchResultFragment.newInstance(0, arguments?.getString("searchKeyList")?:"")
                ),
                listOf(
                    context.getStringCompat(R.string.book_text),
                    context.getStringCompat(R.string.short_video_text),
                    context.getStringCompat(R.string.sound_book_text),
                    context.getStringCompat(R.string.all_text)
                )
            )
        // With four pages, a limit of 4 keeps every page alive.
        requireView().findViewById<ViewPager>(R.id.vp).offscreenPageLimit = 4
        requireView().findViewById<ViewPager>(R.id.vp).addOnPageChangeListener(
            object : ViewPager.SimpleOnPageChangeListener() {
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    // Restyles the tabs and records the page so later search() calls reach it,
                    // then searches it with the field's latest key rather than the initial
                    // argument.
                    setCurrentItem(position)
                    curPosition = position
                    getPositionFragment(position).search(this@SearchResultParentFragment.searchKey)
                }
            })
        // The listener is already registered at this point, so moving to page 3 goes through
        // onPageSelected.
        requireView().findViewById<ViewPager>(R.id.vp).currentItem = 3
        // The tabs are built from the adapter's titles, so this line comes after the adapter
        // assignment, and setCurrentItem(3) below then styles tabs that already exist.
        requireView().findViewById<SmartTabLayout>(R.id.stlTab)
            .setViewPager(requireView().findViewById<ViewPager>(R.id.vp))
        setCurrentItem(3)

    }

    fun setCurrentItem(position: Int) {
        val states = arrayOf(
            intArrayOf(android.R.attr.state_selected),
            intArrayOf()
        )
        // Selected tabs take text_color_five and all others take text_color_thirteen through the
        // state list; the bold weight is set separately for each tab.
        val colors = intArrayOf(context.getColorCompat(R.color.text_color_five),context.getColorCompat(R.color.text_color_thirteen))
        val colorStateList = ColorStateList(states, colors)
        // Fixed at four to match the four pages; when getTabAt returns null or a tab has no tvTab
        // view, that tab is skipped.
        for (i in 0 until 4) {
            requireView().findViewById<SmartTabLayout>(R.id.stlTab).getTabAt(i)
                ?.findViewById<TextView?>(R.id.tvTab)
                ?.apply {
                    val typefaceStyle = if (i == position) {
                        Typeface.BOLD
                    } else {
                        Typeface.NORMAL
                    }
                    // Uses SADA_UY_TYPEFACE when isUy() is true, otherwise the default family with
                    // the chosen style.
                    setTypeface(
                        if (isUy()) SADA_UY_TYPEFACE else null,
                        typefaceStyle
                    )
                    setTextColor(colorStateList)
                }

        }
    }

    /**
     * Casts both the adapter and the item, so it needs the adapter from initData and a position
     * from 0 to 3.
     */
    private fun getPositionFragment(position: Int) =
        requireView().findViewById<ViewPager>(R.id.vp)
            .run {
                (adapter as BaseFragmentPagerAdapter).getItem(position) as SearchResultFragment
            }
}
