package com.example.sadas.ui.history

import android.view.View
import android.widget.ImageView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.example.sadas.R
import com.example.sadas.a_audio_book.ui.PlayActivity
import com.example.sadas.a_short_video.ui.ShortVideoDetailActivity
import com.example.sadas.api.domain.HistoryInfo
import com.example.sadas.base.BaseVmFragment
import com.example.sadas.brvah.SimpleBaseQuickAdapter
import com.example.sadas.ext.setLoadMoreStatus
import com.example.sadas.utils.loadImage

/** One type's history (2 albums, 3 dramas, 6 novels), reloaded on each return; a row reopens where it stopped. */
class HistoryFragment : BaseVmFragment<HistoryViewModel>() {
    private val type get() = requireArguments().getInt(TYPE_KEY)

    private val adapter = object : SimpleBaseQuickAdapter<HistoryInfo, BaseViewHolder>(R.layout.item_history) {
        override fun convert(holder: BaseViewHolder, item: HistoryInfo) {
            val progress = when (type) {
                2 -> R.string.history_listen_text
                3 -> R.string.history_watch_text
                else -> R.string.history_read_text
            }
            holder.setText(R.id.tvName, item.name).setText(R.id.tvProgress, getString(progress, item.index))
            holder.getView<ImageView>(R.id.ivCover).loadImage(item.imageUrl)
        }
    }

    override fun layoutRes() = R.layout.fragment_history

    override fun viewModelClass() = HistoryViewModel::class.java

    override fun providePageStateContainer(): View = requireView().findViewById(R.id.rvHistory)

    override fun pageStateErrorRetryAction() = initData()

    override fun initView() {
        requireView().findViewById<RecyclerView>(R.id.rvHistory).adapter = adapter
    }

    override fun initListener() {
        adapter.setOnLoadMoreListener { mViewModel.getHistoryList(type, true) }
        adapter.setOnItemClickListener { _, _, position -> open(adapter.data[position]) }
    }

    override fun initObserver() {
        mViewModel.historyList.observe(viewLifecycleOwner) { adapter.setList(it) }
        mViewModel.moreHistoryList.observe(viewLifecycleOwner) { adapter.addData(it) }
        mViewModel.loadMoreStatus.observe(viewLifecycleOwner) { adapter.setLoadMoreStatus(it) }
    }

    override fun initData() = mViewModel.getHistoryList(type, false)

    override fun onResume() {
        val again = lazyLoaded
        super.onResume()
        if (again) initData()
    }

    private fun open(item: HistoryInfo) {
        when (type) {
            2 -> PlayActivity.startActivity(context, item.id, item.subId, PAGE_ID, "", item.id)
            3 -> ShortVideoDetailActivity.startActivity(context, item.id, item.subId, item.progress, true, PAGE_ID, "", item.id)
        }
    }

    companion object {
        private const val TYPE_KEY = "history_type_key"
        private const val PAGE_ID = "historyPage"

        fun newInstance(type: Int) = HistoryFragment().apply { arguments = bundleOf(TYPE_KEY to type) }
    }
}
