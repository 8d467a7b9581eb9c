package com.example.sadas.a_novel.ui

/** Told when the novel store's list comes to rest. */
interface OnNovelStoreScrollListener {
    fun onScrollStop()
}
