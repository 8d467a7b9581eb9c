/*
 * Adapts a list of MultiItemEntity items: each item's itemType picks the registered provider whose
 * view type matches, and load-more is switched on or off once, at construction.
 */
package com.example.sadas.brvah

import com.chad.library.adapter.base.BaseProviderMultiAdapter
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.provider.BaseItemProvider

/** Items of several kinds, each a [MultiItemEntity] whose itemType picks its provider. */
open class SimpleProviderMultiAdapter(
    enableLoadMore: Boolean,
    providers: List<BaseItemProvider<Any>>
) : BaseProviderMultiAdapter<Any>(), LoadMoreModule {

    init {
        providers.forEach { addItemProvider(it) }
        loadMoreModule.isEnableLoadMore = enableLoadMore
    }

    /**
     * The cast is unchecked, so an item that is not a MultiItemEntity throws ClassCastException.
     */
    override fun getItemType(data: List<Any>, position: Int): Int =
        (data[position] as MultiItemEntity).itemType
}
