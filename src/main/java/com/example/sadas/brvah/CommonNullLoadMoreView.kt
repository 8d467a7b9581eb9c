/*
 * Supplies the load-more footer from one layout: getRootView inflates layout_null_load_more, and
 * each load-more state view is then looked up in it by id, so that layout must contain all four
 * ids.
 */
package com.example.sadas.brvah

import android.view.View
import android.view.ViewGroup
import com.chad.library.adapter.base.loadmore.BaseLoadMoreView
import com.chad.library.adapter.base.util.getItemView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.example.sadas.R

/** A load-more footer that shows nothing: the list just grows when the next page arrives. */
class CommonNullLoadMoreView : BaseLoadMoreView() {
    /**
     * The holder that the four getters below read from is built on this root view.
     */
    override fun getRootView(parent: ViewGroup): View = parent.getItemView(R.layout.layout_null_load_more)
    override fun getLoadingView(holder: BaseViewHolder): View = holder.getView(R.id.vLoadMoreLoading)
    override fun getLoadComplete(holder: BaseViewHolder): View = holder.getView(R.id.vLoadMoreComplete)
    override fun getLoadEndView(holder: BaseViewHolder): View = holder.getView(R.id.vLoadMoreEnd)
    override fun getLoadFailView(holder: BaseViewHolder): View = holder.getView(R.id.vLoadMoreFail)
}
