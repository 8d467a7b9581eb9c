/*
 * Shows the search page: saved search history as tappable chips, plus a rank list in a child
 * fragment. initData asks the view model for the history, and initView caps the history area at
 * searchHistoryMaxLine rows and adds the rank fragment. After that, the historyList observer
 * rebuilds every chip on each emission. Tapping a chip posts its term on the
 * "search_history_click" event channel. The delete icon asks the view model to clear the history.
 */
package com.example.sadas.search.ui

import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.example.sadas.R
import com.example.sadas.base.BaseVmFragment
import com.example.sadas.ext.getColorCompat
import com.example.sadas.ext.singleClick
import com.example.sadas.search.viewmodel.SearchViewModel
import com.example.sadas.utils.dpToPx
import com.example.sadas.view.SadaTextView
import com.jeremyliao.liveeventbus.LiveEventBus
import kotlinx.android.synthetic.main.fragment_search.view.*

class SearchFragment : BaseVmFragment<SearchViewModel>() {

    override fun layoutRes() =
        R.layout.fragment_search

    override fun viewModelClass() =
        SearchViewModel::class.java

    companion object {
        private const val PAGE_ID = "SearchFragment"

        /**
         * The string is stored under "searchKeyList", the same key initView reads, so both spots
         * must change together.
         */
        fun newInstance(searchKeyList: String): SearchFragment {
            val args = Bundle()
            val fragment = SearchFragment()
            args.putString("searchKeyList", searchKeyList)
            fragment.arguments = args
            return fragment
        }
    }

    // This is read once in initView, so changing it afterwards does not reflow chips already laid
    // out; it defaults to two rows.
    var searchHistoryMaxLine = 2

    override fun initData() {
        super.initData()
        mViewModel.getSearchHistory()
    }

    override fun initView() {
        super.initView()

        requireView().flSearchHistory.maxLines = searchHistoryMaxLine

        val imageView = ImageView(context)
        val layoutParams = ViewGroup.MarginLayoutParams(
            dpToPx(27f).toInt(),
            dpToPx(27f).toInt()
        )
        imageView.layoutParams = layoutParams
        imageView.setImageResource(R.drawable.icon_search_more)


        // A missing argument passes an empty string on to the rank fragment.
        val searchKeyList = arguments?.getString("searchKeyList") ?: ""

        //搜索榜
        // A recreated page gets its rank list back from the child manager, so none is added then.
        if (childFragmentManager.findFragmentById(R.id.mFrameLayout) == null) {
            childFragmentManager.beginTransaction()
                .add(R.id.mFrameLayout, SearchRankFragment.newInstance(searchKeyList))
                .commitAllowingStateLoss()
        }
    }

    override fun initListener() {
        super.initListener()
        // The listener touches no views itself; the chips change only when historyList emits
        // again.
        requireView().ivDeleteSearchHistory.singleClick {
            mViewModel.deleteAllSearchHistory()
        }

    }

    override fun initObserver() {
        super.initObserver()
        // Each emission clears the old chips first, so repeated emissions never stack duplicates;
        // an empty list hides the whole history row.
        mViewModel.historyList.observe(this) { list ->
            if (list.isEmpty()) {
                requireView().flSearchHistory.removeAllView()
                requireView().llSearchHistory.visibility = View.GONE
            } else {
                requireView().flSearchHistory.removeAllView()
                requireView().llSearchHistory.visibility = View.VISIBLE
                list.forEach { history ->
                    val tvHistory = context?.let { context ->
                        SadaTextView(context).apply {
                            text = history.searchTerm
                            textSize = 12f
                            maxWidth = dpToPx(236F).toInt()
                            maxLines = 1
                            // Ellipsizing at the start keeps the end of a long term visible within
                            // the 236dp single-line limit.
                            ellipsize = TextUtils.TruncateAt.START
                            setTextColor(context.getColorCompat(R.color.text_color_thirty_eight))
                            setBackgroundResource(R.drawable.radius_f8_13dp)
                            gravity = Gravity.CENTER

                            // Each chip wraps its text width but has a fixed 27dp height with 10dp
                            // side padding.
                            layoutParams = ViewGroup.MarginLayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                dpToPx(27f).toInt(),
                            )
                            setPadding(
                                dpToPx(10f).toInt(), dpToPx(0f).toInt(),
                                dpToPx(10f).toInt(), dpToPx(0f).toInt()
                            )

                            // Listeners must subscribe to this exact key with a String type to
                            // receive the tapped term.
                            setOnClickListener {
                                LiveEventBus.get("search_history_click", String::class.java)
                                    .post(history.searchTerm)
                            }
                        }
                    }

                    requireView().flSearchHistory.addView(tvHistory)
                }

            }
        }
    }
}
