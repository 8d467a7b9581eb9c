/*
 * Shows the search page's idle state: a row of earlier search keywords, passed in as one
 * comma-separated argument, and a list of ranking cards built from one view-model response.
 * initView builds the keyword chips and the outer card adapter. initObserver turns each rankList
 * emission into three cards, and initData requests that data. The observer writes into the
 * adapter, so initView must have run before the first emission. Each card nests its own child
 * adapter, and the card's type picks the rows' icons, tag colours and the screen a tapped row
 * opens.
 */
package com.example.sadas.search.ui

import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.loadmore.LoadMoreStatus
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.example.sadas.R
import com.example.sadas.a_audio_book.ui.PlayActivity
import com.example.sadas.a_novel.ui.ReadActivity
import com.example.sadas.a_short_video.ui.ShortVideoDetailActivity
import com.example.sadas.base.BaseVmFragment
import com.example.sadas.brvah.CommonNullLoadMoreView
import com.example.sadas.brvah.SimpleBaseQuickAdapter
import com.example.sadas.ext.getColorCompat
import com.example.sadas.ext.getStringCompat
import com.example.sadas.ext.rankTop
import com.example.sadas.ext.setLoadMoreStatusEndGone
import com.example.sadas.search.bean.SearchListEntity
import com.example.sadas.search.bean.SearchTotalListEntity
import com.example.sadas.search.viewmodel.SearchRankViewModel
import com.example.sadas.utils.ImageOptions
import com.example.sadas.utils.dpToPx
import com.example.sadas.utils.loadImage
import com.example.sadas.view.SadaTextView
import com.jeremyliao.liveeventbus.LiveEventBus
import com.wp.flowlayout_lib.FlowLayout
import kotlinx.android.synthetic.main.fragment_search_rank.*

class SearchRankFragment : BaseVmFragment<SearchRankViewModel>() {

    // Assigned only in initView. The rankList observer calls setList on it, so an emission before
    // initView would throw UninitializedPropertyAccessException.
    lateinit var adapter: SimpleBaseQuickAdapter<SearchTotalListEntity, BaseViewHolder>
    // Set to true on every rankList emission; nothing in this file sets it back to false.
    var loadSuccess = false

    companion object {
        /**
         * The keywords travel as one comma-joined string, for example "cat,dog", and initView
         * splits them back into chips.
         */
        fun newInstance(searchKeyList: String): SearchRankFragment {
            val bundle = Bundle()
            bundle.putString("searchKeyList", searchKeyList)
            val fragment = SearchRankFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun layoutRes() = R.layout.fragment_search_rank
    override fun viewModelClass() = SearchRankViewModel::class.java

    override fun initData() {
        super.initData()
        // pageStateErrorRetryAction calls this again, so each retry sends the same request with
        // the same null argument.
        mViewModel.getSearchRankList(null)
    }

    override fun initObserver() {
        super.initObserver()

        // Every emission rebuilds all cards from scratch. The fragment is the lifecycle owner, so
        // updates stop when it is no longer active.
        mViewModel.rankList.observe(this) {
            loadSuccess = true
            val list = mutableListOf<SearchTotalListEntity>()
            // The type codes 3, 2 and 1 used here drive every when branch below; 3 has no branch
            // of its own and falls to the novel case in else.
            list.add(
                SearchTotalListEntity(
                    getStringCompat(context, R.string.novel_rank_text),
                    3,
                    list = it.novels
                )
            )
            list.add(
                SearchTotalListEntity(
                    getStringCompat(context, R.string.dramas_rank_text),
                    2,
                    list = it.dramas
                )
            )
            list.add(
                SearchTotalListEntity(
                    getStringCompat(context, R.string.audio_book_rank_text),
                    1,
                    list = it.albums
                )
            )
            // setList replaces the whole card list, so cards from an earlier emission are dropped
            // rather than appended to.
            adapter.setList(list)

            // Three cards were just added, so this test always passes here and the list jumps to
            // the last card, the audio book one.
            if (list.isNotEmpty()) {
                rv.scrollToPosition(list.size - 1)
            }
        }
    }

    override fun initView() {
        super.initView()

        // With no arguments the string falls back to "". split turns that into a single empty
        // piece, and the filter drops it, leaving no keys. Likewise "a,,b" becomes a and b.
        val searchKeyList = arguments?.getString("searchKeyList") ?: ""
        val keys = searchKeyList.split(",").filter { it.isNotEmpty() }
        // The title and the chip layout are hidden or shown together, based only on whether any
        // key survived the filter.
        if(keys.isEmpty()) {
            tvSearchRecommendTitle.visibility = View.GONE
            flSearchRank.visibility = View.GONE
        }else{
            tvSearchRecommendTitle.visibility = View.VISIBLE
            flSearchRank.visibility = View.VISIBLE
        }
        for (key in keys) {
            // Each chip is built from the fragment's context and added in key order.
            flSearchRank.addView(context?.let {
                SadaTextView(it).apply {
                    text = key
                    textSize = 12F
                    // The width is capped at 236dp and the text is cut at START. A long keyword
                    // therefore keeps its last characters and loses its beginning.
                    maxWidth = dpToPx(236F).toInt()
                    maxLines = 1
                    setTextColor(getColorCompat(it, R.color.text_color_thirty_eight))
                    ellipsize = TextUtils.TruncateAt.START
                    setBackgroundResource(R.drawable.radius_f8_13dp)
                    gravity = Gravity.CENTER
                    // The height is fixed at 27dp; the width wraps the text up to maxWidth.
                    layoutParams = ViewGroup.MarginLayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        dpToPx(27F).toInt()
                    )
                    setPadding(
                        dpToPx(10F).toInt(),
                        dpToPx(0F).toInt(),
                        dpToPx(10F).toInt(),
                        dpToPx(0F).toInt()
                    )
                    setOnClickListener {
                        // The chip posts its own keyword as a String on the "search_history_click"
                        // channel. Whoever observes that channel runs the search.
                        LiveEventBus.get("search_history_click", String::class.java).post(key)
                    }
                }
            })
        }

        // There is one outer row per ranking card. Each bind restyles the row from item.type,
        // because recycled rows keep the previous card's backgrounds, icon and margin.
        adapter = object : SimpleBaseQuickAdapter<SearchTotalListEntity, BaseViewHolder>(
            R.layout.item_search_rank, false, false, CommonNullLoadMoreView(), mutableListOf()
        ) {
            override fun convert(holder: BaseViewHolder, item: SearchTotalListEntity) {

                // A recycled card may still carry the novel card's start margin, so it is cleared
                // first.
                (holder.itemView.findViewById<ConstraintLayout>(R.id.cslContainer).layoutParams as ViewGroup.MarginLayoutParams).marginStart = 0
                // type: 1 audio book, 2 short video, otherwise novel
                when (item.type) {
                    1 -> {
                        holder.itemView.findViewById<ConstraintLayout>(R.id.cslContainer)
                            .setBackgroundResource(R.drawable.bg_search_rank_audio_book)
                        holder.itemView.findViewById<View>(R.id.vTopBg).setBackgroundResource(
                            R.drawable.bg_search_rank_audio_book_top
                        )
                        // All three branches load their corner icon with the same 15dp top-right
                        // radius, so only the drawable differs between cards.
                        holder.itemView.findViewById<ImageView>(R.id.ivRightSmallIcon).loadImage(
                            R.drawable.ic_search_top_list_bg_icon_audio_book,
                            ImageOptions().apply {
                                topRightRadius = dpToPx(15F)
                            }
                        )
                        holder.itemView.findViewById<SadaTextView>(R.id.tvTitle)
                            .setTextColor(getColorCompat(context, R.color.text_color_seven))
                    }

                    2 -> {
                        holder.itemView.findViewById<ConstraintLayout>(R.id.cslContainer)
                            .setBackgroundResource(R.drawable.bg_search_rank_video)
                        holder.itemView.findViewById<View>(R.id.vTopBg).setBackgroundResource(
                            R.drawable.bg_search_rank_video_top
                        )
                        holder.itemView.findViewById<ImageView>(R.id.ivRightSmallIcon).loadImage(
                            R.drawable.ic_search_top_list_bg_icon_video,
                            ImageOptions().apply {
                                topRightRadius = dpToPx(15F)
                            }
                        )
                        holder.itemView.findViewById<SadaTextView>(R.id.tvTitle)
                            .setTextColor(getColorCompat(context, R.color.text_color_fifty_seven))
                    }

                    else -> {
                        holder.itemView.findViewById<ConstraintLayout>(R.id.cslContainer)
                            .setBackgroundResource(R.drawable.bg_search_rank_novel)
                        holder.itemView.findViewById<View>(R.id.vTopBg)
                            .setBackgroundResource(R.drawable.bg_search_rank_novel_top)
                        holder.itemView.findViewById<ImageView>(R.id.ivRightSmallIcon).loadImage(
                            R.drawable.ic_search_top_list_bg_icon_novel,
                            ImageOptions().apply {
                                topRightRadius = dpToPx(15F)
                            }
                        )
                        // Only the novel card gets this 15dp start margin. The other two keep the
                        // 0 set above.
                        holder.itemView.findViewById<ConstraintLayout>(R.id.cslContainer)
                            .let {
                                // The params are read, changed and assigned back so that the view
                                // is laid out again with the new margin.
                                val layoutParams = it.layoutParams as ViewGroup.MarginLayoutParams
                                layoutParams.marginStart = dpToPx(15F).toInt()
                                it.layoutParams = layoutParams

                            }
                        holder.itemView.findViewById<SadaTextView>(R.id.tvTitle)
                            .setTextColor(getColorCompat(context, R.color.c_c126f1))
                    }
                }
                // The title text is set after the branch, so every card type shares this line and
                // differs only in colour.
                holder.itemView.findViewById<SadaTextView>(R.id.tvTitle).text = item.title

                // The inner convert's parameter is also named item and hides the card. totalItem
                // keeps the card reachable, so rows can read its type.
                val totalItem = item
                // A new child adapter is made on every bind of a card. It holds a mutable copy of
                // item.list, so the card's own list is not changed by it.
                val childAdapter =
                    object : SimpleBaseQuickAdapter<SearchListEntity, BaseViewHolder>(
                        R.layout.item_search_rank_child, false, false, null, item.list.toMutableList()
                    ) {
                        override fun convert(holder: BaseViewHolder, item: SearchListEntity) {

                            holder.itemView.findViewById<SadaTextView>(R.id.tvName).text =
                                item.name
                            holder.itemView.findViewById<SadaTextView>(R.id.tvPlayCount).text =
                                item.playCount
                            // The count icon follows the card's type, not the row: each row in one
                            // card shows the same icon.
                            holder.itemView.findViewById<ImageView>(R.id.ivPlayCount).setImageResource(
                                when (totalItem.type) {
                                    1 -> {
                                        R.drawable.ic_play_count
                                    }

                                    2 -> {
                                        R.drawable.ic_short_video_play_count
                                    }

                                    else -> {
                                        R.drawable.ic_read_count
                                    }
                                }
                            )
                            holder.itemView.findViewById<ImageView>(R.id.ivCover).loadImage(
                                item.posterUrl,
                                ImageOptions().apply {
                                    cornersRadius = dpToPx(6F).toInt()
                                }
                            )
                            // The badge rank comes from data.indexOf(item). indexOf returns the
                            // first equal element, so rows that compare equal would share the
                            // first one's rank.
                            holder.itemView.findViewById<ImageView>(R.id.ivRankFlag)
                                .rankTop(data.indexOf(item), 6F)

                            // Rows with no tags only hide the layout. Any tag views left from an
                            // earlier bind stay inside it, unseen.
                            if (item.tags.isEmpty()) {
                                holder.itemView.findViewById<FlowLayout>(R.id.flTag).visibility = View.GONE
                            } else {

                                // The layout is cleared first, because a recycled row still holds
                                // the previous row's tag views.
                                holder.itemView.findViewById<FlowLayout>(R.id.flTag)
                                    .removeAllViews()
                                // Each comma-separated piece becomes one tag, so "a,b" gives two.
                                // split keeps empty pieces, so "a," also yields a tag with empty
                                // text.
                                item.tags.split(",").forEach { tagText ->
                                    val textView = SadaTextView(context).apply {
                                        text = tagText
                                        textSize = 9F
                                        setTextColor(
                                            when (totalItem.type) {
                                                2 -> {
                                                    getColorCompat(context, R.color.c_d67565)
                                                }

                                                1 -> {
                                                    getColorCompat(context, R.color.text_color_fourteen)
                                                }

                                                else -> {
                                                    getColorCompat(context, R.color.c_d6a465)
                                                }
                                            }
                                        )
                                        setBackgroundResource(
                                            when (totalItem.type) {
                                                2 -> {
                                                    R.drawable.bg_short_video_tags
                                                }

                                                1 -> {
                                                    R.drawable.shape_solid_bg_color_fifteen_3
                                                }

                                                else -> {
                                                    R.drawable.bg_novel_tags
                                                }
                                            }
                                        )
                                        setPadding(
                                            dpToPx(5F).toInt(),
                                            dpToPx(2F).toInt(),
                                            dpToPx(5F).toInt(),
                                            dpToPx(3F).toInt()
                                        )
                                        // Each tag stays on a single line and is cut at the end if
                                        // it runs past the space the FlowLayout gives it.
                                        this.maxLines = 1
                                        this.ellipsize = TextUtils.TruncateAt.END
                                    }
                                    holder.itemView.findViewById<FlowLayout>(R.id.flTag)
                                        .addView(textView)
                                }
                                holder.itemView.findViewById<FlowLayout>(R.id.flTag).visibility = View.VISIBLE
                            }
                        }
                    }
                setLoadMoreStatusEndGone(childAdapter, LoadMoreStatus.End)
                // This RecyclerView is the one inside the card's own layout, not the fragment's
                // rv. Each card scrolls its rows on its own.
                holder.itemView.findViewById<RecyclerView>(R.id.rv).adapter = childAdapter
                // Here item is the outer card, because this lambda sits outside the inner convert.
                // position indexes childAdapter.data, the copy the child adapter holds.
                childAdapter.setOnItemClickListener { _, _, position ->
                    when (item.type) {
                        1 -> {
                            // An audio book opens PlayActivity with the source "searchPage" and
                            // the row position as text; the third row, for example, sends "2".
                            PlayActivity.startActivity(
                                context,
                                childAdapter.data[position].id,
                                null,
                                "searchPage",
                                position.toString(),
                                null
                            )
                        }

                        2 -> {
                            // A short video passes the row's id twice, as the first id and as the
                            // last argument, with "searchPage" as the source.
                            ShortVideoDetailActivity.startActivity(
                                context,
                                childAdapter.data[position].id,
                                null,
                                null,
                                null,
                                "searchPage",
                                "",
                                childAdapter.data[position].id
                            )
                        }

                        else -> {
                            // A novel opens ReadActivity with only the context and the row's id;
                            // no source or position is sent.
                            ReadActivity.startActivity(
                                context,
                                childAdapter.data[position].id
                            )
                        }
                    }
                }
            }
        }
        setLoadMoreStatusEndGone(adapter, LoadMoreStatus.End)
        // The adapter is attached only after both it and its status are set up, so the first
        // layout already uses this adapter.
        rv.adapter = adapter

    }

    override fun providePageStateContainer(): View {
        // The base class shows its loading and error states over rv, so the keyword chips are
        // outside the area it covers.
        return rv
    }

    override fun pageStateErrorRetryAction() {
        super.pageStateErrorRetryAction()
        // A retry repeats initData, so the same null request is sent again and a success flows
        // through the same rankList observer.
        initData()
    }
}
