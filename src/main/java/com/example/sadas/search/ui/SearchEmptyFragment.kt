/*
 * Shows one of two ranking lists as a child fragment, chosen by the "type" argument: type 0 (or
 * missing) adds SearchRankFragment with the hot keyword list, and any other type adds
 * SearchRankSingleFragment for that type. Each child is added under a fixed tag so checkResult can
 * find it again and reload it when its loadSuccess flag is false.
 */
package com.example.sadas.search.ui

import android.os.Bundle
import com.example.sadas.R
import com.example.sadas.base.BaseVmFragment
import com.example.sadas.search.viewmodel.SearchViewModel

class SearchEmptyFragment : BaseVmFragment<SearchViewModel>() {
    override fun layoutRes(): Int {
        return R.layout.fragment_search_empty
    }

    override fun viewModelClass(): Class<SearchViewModel> {
        return SearchViewModel::class.java
    }

    companion object {
        fun newInstance(type: Int, searchKeyList: String): SearchEmptyFragment {
            val args = Bundle()
            val fragment = SearchEmptyFragment()
            args.putInt("type", type)
            args.putString("searchKeyList", searchKeyList)
            fragment.arguments = args
            return fragment
        }
    }

    override fun initView() {
        super.initView()
        // Kotlin reads this as (arguments?.getInt("type") ?: 0) == 0, so missing arguments also
        // pick the combined list.
        if (arguments?.getInt("type") ?: 0 == 0) {
            childFragmentManager.beginTransaction()
                .add(R.id.mFrameLayout, SearchRankFragment.newInstance(arguments?.getString("searchKeyList") ?: ""), "SearchRankFragment")
                .commitAllowingStateLoss()
        } else {
            childFragmentManager.beginTransaction()
                .add(R.id.mFrameLayout, SearchRankSingleFragment.newInstance(arguments?.getInt("type") ?: 0), "SearchRankSingleFragment")
                .commitAllowingStateLoss()

        }
    }

    /**
     * Reloads the child only when its loadSuccess is false; if no child carries the expected tag,
     * nothing happens.
     */
    fun checkResult() {
        if (arguments?.getInt("type") ?: 0 == 0) {
            childFragmentManager.findFragmentByTag("SearchRankFragment")?.let {
                if (!(it as SearchRankFragment).loadSuccess) {
                    it.initData()
                }
            }
        } else {
            childFragmentManager.findFragmentByTag("SearchRankSingleFragment")?.let {
                if (!(it as SearchRankSingleFragment).loadSuccess) {
                    it.initData()
                }
            }
        }
    }
}
