package com.example.sadas.brvah.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.chad.library.adapter.base.BaseProviderMultiAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.example.sadas.brvah.provider.TemplateBase

/**
 * The recommendation cards of a page, each shown by the provider of its type. In a staggered grid
 * the staggered cards (types 0 and 9) take one column, the others the whole width.
 */
class RecommendListAdapter(providers: List<BaseItemProvider<out TemplateBase>>) :
    BaseProviderMultiAdapter<TemplateBase>(), LoadMoreModule {

    init {
        @Suppress("UNCHECKED_CAST")
        providers.forEach { addItemProvider(it as BaseItemProvider<TemplateBase>) }
    }

    override fun getItemType(data: List<TemplateBase>, position: Int) = data[position].type

    fun setOnLoadMoreListener(block: () -> Unit) {
        loadMoreModule.setOnLoadMoreListener { block() }
    }

    override fun onCreateDefViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder =
        super.onCreateDefViewHolder(parent, viewType).also {
            (it.itemView.layoutParams as? StaggeredGridLayoutManager.LayoutParams)?.isFullSpan = viewType != 0 && viewType != 9
        }
}
