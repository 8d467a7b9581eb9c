/*
 * Shows one ranking list for the search page, chosen by the integer "type" argument: 1 picks
 * albums, 2 picks dramas and any other value picks novels. initData asks SearchRankViewModel for
 * the list, and the rankList observer fills the adapter built in initView. When the chosen list
 * has no items, the observer switches the page state to EMPTY. Each row shows a cover, texts, a
 * rank flag and comma-separated tags, and a tap opens the player, short-video or reader screen
 * that matches the type.
 */
package com.example.sadas.search.ui

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.example.sadas.R
import com.example.sadas.a_audio_book.ui.PlayActivity
import com.example.sadas.a_novel.ui.ReadActivity
import com.example.sadas.a_short_video.ui.ShortVideoDetailActivity
import com.example.sadas.base.BaseVmFragment
import com.example.sadas.brvah.CommonNullLoadMoreView
import com.example.sadas.brvah.SimpleBaseQuickAdapter
import com.example.sadas.ext.getColorCompat
import com.example.sadas.ext.rankTop
import com.example.sadas.loadsir.LoadContentStatus
import com.example.sadas.search.bean.SearchListEntity
import com.example.sadas.search.viewmodel.SearchRankViewModel
import com.example.sadas.utils.ImageOptions
import com.example.sadas.utils.dpToPx
import com.example.sadas.utils.loadImage
import com.example.sadas.view.SadaTextView
import com.wp.flowlayout_lib.FlowLayout

class SearchRankSingleFragment : BaseVmFragment<SearchRankViewModel>() {
    companion object {
        /**
         * Stores the type under "type" in the arguments, where initData, the observer and the
         * click listener each read it again.
         */
        fun newInstance(type: Int): SearchRankSingleFragment {
            val args = Bundle()
            val fragment = SearchRankSingleFragment()
            args.putInt("type", type)
            fragment.arguments = args
            return fragment
        }
    }

    override fun initData() {
        super.initData()
        // A missing "type" key gives 0 and missing arguments give null, and the observer and click
        // listener treat both as the novels case.
        mViewModel.getSearchRankList(arguments?.getInt("type"))
    }

    override fun initObserver() {
        super.initObserver()
        // The callback uses adapter, so initView must have assigned it before rankList first
        // emits.
        mViewModel.rankList.observe(this) {
            loadSuccess = true
            when (arguments?.getInt("type")) {
                1 -> {
                    adapter.setList(it.albums)
                }

                2 -> {
                    adapter.setList(it.dramas)
                }

                else -> {
                    adapter.setList(it.novels)
                }
            }
            // Checked after setList, so a chosen list with no items (for example, no dramas when
            // type is 2) shows the empty state instead of a blank list.
            if (adapter.data.size == 0) {
                mViewModel.loadContentStatus.value = LoadContentStatus.EMPTY
            }
        }
    }

    override fun layoutRes(): Int {
        return R.layout.fragment_search_rank_single
    }

    override fun viewModelClass(): Class<SearchRankViewModel> {
        return SearchRankViewModel::class.java
    }

    /**
     * Set to true on every rankList emission, including ones that end in the empty state.
     */
    var loadSuccess = false

    override fun initView() {
        super.initView()
        adapter = object : SimpleBaseQuickAdapter<SearchListEntity, BaseViewHolder>(
            R.layout.item_search_rank_single,
            false,
            false,
            CommonNullLoadMoreView(),
            data = mutableListOf()
        ) {
            override fun convert(holder: BaseViewHolder, item: SearchListEntity) {
                holder.itemView.findViewById<SadaTextView>(R.id.tvName).text = item.name
                holder.itemView.findViewById<SadaTextView>(R.id.tvDesc).text = item.description
                holder.itemView.findViewById<SadaTextView>(R.id.tvPlayCount).text = item.playCount

                holder.itemView.findViewById<ImageView>(R.id.ivCover)
                    .loadImage(item.posterUrl, ImageOptions().apply { cornersRadius = 8f.dpToPx().toInt() })
                // The rank comes from the item's index in the adapter data, so the first row
                // passes 0 and the second passes 1.
                holder.itemView.findViewById<ImageView>(R.id.ivRankFlag)
                    .rankTop(data.indexOf(item), 8f)


                // An empty tags string hides the tag row: "" hides it, while "a,b" shows two
                // chips.
                if (item.tags.isEmpty())
                    holder.itemView.findViewById<FlowLayout>(R.id.flTag).visibility = View.GONE
                else {
                    // Rows are recycled, so chips from the item shown before are cleared before
                    // new ones are added.
                    holder.itemView.findViewById<FlowLayout>(R.id.flTag).removeAllViews()
                    item.tags.split(",").forEach { tag ->
                        SadaTextView(context).apply {
                            text = tag
                            setTextSize(9f)
                            setTextColor(context.getColorCompat(R.color.text_color_fourteen))
                            setBackgroundResource(R.drawable.shape_solid_bg_color_fifteen_3)
                            setPadding(
                                5f.dpToPx().toInt(),
                                3f.dpToPx().toInt(),
                                5f.dpToPx().toInt(),
                                3f.dpToPx().toInt()
                            )
                        }.let { tv ->
                            holder.itemView.findViewById<FlowLayout>(R.id.flTag).addView(tv)
                        }
                    }
                    // Set back to visible because a recycled row may have been hidden by an
                    // earlier item with no tags.
                    holder.itemView.findViewById<FlowLayout>(R.id.flTag).visibility = View.VISIBLE
                }
            }
        }

        requireView().findViewById<RecyclerView>(R.id.rv).adapter = adapter

        // The position indexes adapter.data directly, and the type switch mirrors the one in the
        // observer, so a row opens the screen that matches the list it came from.
        adapter.setOnItemClickListener { _, _, position ->
            when (arguments?.getInt("type")) {
                1 -> {
                    PlayActivity.startActivity(
                        context,
                        adapter.data[position].id,
                        null,
                        "searchPage",
                        position.toString(),
                        null
                    )
                }

                2 -> {
                    ShortVideoDetailActivity.startActivity(
                        context,
                        adapter.data[position].id,
                        null,
                        null,
                        null,
                        "searchPage",
                        "",
                        adapter.data[position].id
                    )
                }

                else -> {
                    ReadActivity.startActivity(
                        context,
                        adapter.data[position].id,
                        false,
                        null,
                        false,
                        "",
                        "",
                        ""
                    )
                }
            }
        }
    }

    override fun providePageStateContainer(): View? {
        return requireView().findViewById<RecyclerView>(R.id.rv)
    }

    /**
     * Retrying reruns initData, which requests the rank list again for the same type; the existing
     * observer then refills the adapter.
     */
    override fun pageStateErrorRetryAction() {
        super.pageStateErrorRetryAction()
        initData()
    }

    lateinit var adapter: SimpleBaseQuickAdapter<SearchListEntity, BaseViewHolder>
}
