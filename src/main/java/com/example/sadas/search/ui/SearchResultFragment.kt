/*
 * Shows search results for one content type: type 0 shows grouped sections for audiobooks, short
 * dramas and novels, each with its own nested list, and any other type shows one paged list.
 * initView reads the type argument, hands it to the ViewModel and attaches LiveData observers. On
 * each result they either show an empty-state child fragment in mFlFragment, or build a
 * RecyclerView once per view, add it to mFrvLayout and fill it. The parent calls search(key) to
 * set the key and start the first request, and that call retries every 100 ms until the ViewModel
 * exists. Taps open the player, short-video detail or reader screen, and a section's "more" row
 * posts that section's type on the REPLACE_SEARCH_RESULT_PAGE event channel.
 */
package com.example.sadas.search.ui

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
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
import com.example.sadas.ext.setLoadMoreStatus
import com.example.sadas.ext.setLoadMoreStatusEndGone
import com.example.sadas.ext.singleClick
import com.example.sadas.search.bean.SearchListEntity
import com.example.sadas.search.bean.SearchRankEntity
import com.example.sadas.search.bean.SearchTotalListEntity
import com.example.sadas.search.viewmodel.SearchResultViewModel
import com.example.sadas.utils.ImageOptions
import com.example.sadas.utils.dpToPx
import com.example.sadas.utils.loadImage
import com.example.sadas.utils.LogHelper
import com.example.sadas.view.SadaTextView
import com.jeremyliao.liveeventbus.LiveEventBus
import com.wp.flowlayout_lib.FlowLayout

class SearchResultFragment : BaseVmFragment<SearchResultViewModel>() {
    companion object {
        /**
         * Packs the tab type and the searchKeyList string into the arguments; initView and the
         * single-list click handler read type back, while searchKeyList is only passed on to
         * SearchEmptyFragment when the empty page is shown.
         */
        fun newInstance(type: Int, searchKeyList: String): SearchResultFragment {
            val arguments = Bundle()
            arguments.putInt("type", type)
            arguments.putString("searchKeyList", searchKeyList)
            val fragment = SearchResultFragment()
            fragment.arguments = arguments
            return fragment
        }
    }

    /**
     * Section adapter for type 0 only; it stays null until the first non-empty combined result and
     * becomes null again in onDestroyView, and that null is what makes the observer build a new
     * list.
     */
    var adapterAll: SimpleBaseQuickAdapter<SearchTotalListEntity, BaseViewHolder>? = null


    /**
     * List adapter for types 1 to 3; while it is null, the searchResultMore and loadMoreStatus
     * observers do nothing because of their safe calls.
     */
    var adapter: SimpleBaseQuickAdapter<SearchListEntity, BaseViewHolder>? = null


    /**
     * Set by the first search() that runs with the ViewModel ready, reset by the parent page for a new key.
     */
    var isLoaded = false
    /**
     * The type argument decides which observers are attached: type 0 observes only
     * searchAllResult, and any other value observes searchResult, searchResultMore and
     * loadMoreStatus.
     */
    override fun initView() {
        super.initView()
        // getInt returns 0 for a missing key and the elvis covers missing arguments, so a fragment
        // created without newInstance behaves as the combined tab.
        val type = arguments?.getInt("type") ?: 0
        // Must run before search() or the retry action, because both branch on
        // mViewModel.getType(), and addEmptyPage passes it to the empty fragment.
        mViewModel.setType(type)
        // 搜索类型 (0=全部,1=听书,2=短剧,3=小说)
        if (type == 0) {
            // A null result, or one where albums, dramas and novels are all empty, goes to the
            // empty page; any non-empty category continues to the list.
            mViewModel.searchAllResult.observe(viewLifecycleOwner) { searchDataAll ->
                if (searchDataAll == null || (
                            searchDataAll.albums.isEmpty()
                                    && searchDataAll.dramas.isEmpty()
                                    && searchDataAll.novels.isEmpty()
                            )
                ) {
                    // The list container, if it was already built, is only hidden by addEmptyPage,
                    // so a later non-empty result can reuse it.
                    addEmptyPage()
                    return@observe
                }
                // The outer list and its container are built once per view, on the first non-empty
                // result; later emissions only replace the section list below.
                if (adapterAll == null) {
                    // With a null root, the layout_ attributes on the inflated root are not
                    // applied; the view gets the FrameLayout's default params when it is added to
                    // mFrvLayout below.
                    val innerRecyclerView =
                        LayoutInflater.from(requireContext())
                            .inflate(R.layout.fragment_search_result_list_all, null)
                    val rv = innerRecyclerView.findViewById<RecyclerView>(R.id.rv)
                    rv.setBackgroundColor(getColorCompat(requireContext(), R.color.bg_color_ninety_one))
                    // One row per section; each row builds its own inner adapter inside convert,
                    // so sections never share item data.
                    adapterAll =
                        object :
                            SimpleBaseQuickAdapter<SearchTotalListEntity, BaseViewHolder>(
                                R.layout.item_search_result_list_all_parent, false, false,
                                CommonNullLoadMoreView(), mutableListOf()
                            ) {
                            override fun convert(
                                parentHolder: BaseViewHolder,
                                parentItem: SearchTotalListEntity
                            ) {
                                // toMutableList copies, so the inner adapter works on its own list
                                // rather than the entity's.
                                val list = parentItem.list.toMutableList()
                                // A new inner adapter is created on every bind, so a recycled row
                                // never keeps the previous section's items or click handler.
                                val innerAdapter =
                                    object :
                                        SimpleBaseQuickAdapter<SearchListEntity, BaseViewHolder>(
                                            R.layout.item_search_result_list_all_child, false, false,
                                            data = list
                                        ) {
                                        override fun convert(
                                            helper: BaseViewHolder,
                                            item: SearchListEntity
                                        ) {
                                            helper.itemView.findViewById<SadaTextView>(R.id.tvName).text =
                                                item.name
                                            helper.itemView.findViewById<SadaTextView>(R.id.tvDesc).text =
                                                item.description
                                            helper.itemView.findViewById<SadaTextView>(R.id.tvPlayCount).text =
                                                item.playCount
                                            helper.itemView.findViewById<ImageView>(R.id.ivCover)
                                                .loadImage(
                                                    item.posterUrl,
                                                    ImageOptions().apply {
                                                        setCornersRadius(8f.dpToPx().toInt())
                                                    }
                                                )
                                            // An empty tags string hides the tag row; the
                                            // visibility must be set both ways because holders are
                                            // reused across items.
                                            if (item.tags.isEmpty()) {
                                                helper.itemView.findViewById<FlowLayout>(R.id.flTag).apply {
                                                    visibility = View.GONE
                                                }
                                            } else {
                                                helper.itemView.findViewById<FlowLayout>(R.id.flTag)
                                                    .apply {
                                                        // Clears chips left from the previous item bound to
                                                        // this reused holder before adding new ones.
                                                        removeAllViews()
                                                        // Splits on commas with no trimming, so "a,b" gives
                                                        // two chips and "a, b" gives "a" and " b".
                                                        item.tags.split(",").forEach {
                                                            addView(SadaTextView(context).apply {
                                                                text = it
                                                                textSize = 9f
                                                                setTextColor(
                                                                    getColorCompat(
                                                                        context,
                                                                        R.color.text_color_fourteen
                                                                    )
                                                                )
                                                                setBackgroundResource(R.drawable.shape_solid_bg_color_fifteen_3)
                                                                setPadding(
                                                                    5f.dpToPx().toInt(),
                                                                    3f.dpToPx().toInt(),
                                                                    5f.dpToPx().toInt(),
                                                                    3f.dpToPx().toInt()
                                                                )
                                                            })
                                                        }
                                                    }.apply {
                                                        visibility = View.VISIBLE
                                                    }
                                            }
                                        }
                                    }
                                parentHolder.itemView.findViewById<SadaTextView>(R.id.tvTitle).text =
                                    parentItem.title
                                // More than two items shows the divider and the "more" row; for
                                // example, 3 items shows them and 2 hides them.
                                val isShowMore = parentItem.list.size > 2
                                val vLine = parentHolder.itemView.findViewById<View>(R.id.vLine)
                                vLine.visibility =
                                    if (isShowMore) View.VISIBLE else View.GONE
                                val llMore =
                                    parentHolder.itemView.findViewById<LinearLayout>(R.id.llMore)
                                llMore.visibility =
                                    if (isShowMore) View.VISIBLE else View.GONE
                                // Posts this section's type, 1, 2 or 3, so whoever listens on that
                                // channel knows which category was chosen.
                                llMore.singleClick {
                                    // javaObjectType is java.lang.Integer, the boxed class
                                    // matching the value that post sends.
                                    LiveEventBus.get("REPLACE_SEARCH_RESULT_PAGE", Int::class.javaObjectType)
                                        .post(parentItem.type)
                                }
                                parentHolder.itemView.findViewById<RecyclerView>(R.id.rv)
                                    .adapter = innerAdapter
                                // The entity's isShowMore flag picks between an End footer that
                                // stays visible (setLoadMoreStatus) and one that is hidden
                                // (setLoadMoreStatusEndGone).
                                if (parentItem.isShowMore) {
                                    innerAdapter.setLoadMoreStatus(LoadMoreStatus.End)
                                } else {
                                    innerAdapter.setLoadMoreStatusEndGone(LoadMoreStatus.End)
                                }
                                // The section type, not the fragment's type argument, chooses the
                                // target screen, and the id comes from the inner adapter's data at
                                // the tapped position.
                                innerAdapter.setOnItemClickListener { _, view, pos ->
                                    when (parentItem.type) {
                                        1 -> {
                                            PlayActivity.startActivity(
                                                context,
                                                innerAdapter.data[pos].id,
                                                null,
                                                "searchPage",
                                                pos.toString(),
                                                null
                                            )
                                        }

                                        2 -> {
                                            ShortVideoDetailActivity.startActivity(
                                                context,
                                                innerAdapter.data[pos].id,
                                                null,
                                                null,
                                                null,
                                                "searchPage",
                                                "",
                                                innerAdapter.data[pos].id
                                            )
                                        }

                                        else -> {
                                            ReadActivity.startActivity(
                                                context,
                                                innerAdapter.data[pos].id,
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    // Runs only on the first non-empty result for this view: the section adapter
                    // is attached and its container is added to mFrvLayout once.
                    rv.adapter = this.adapterAll
                    requireView().findViewById<FrameLayout>(R.id.mFrvLayout).addView(innerRecyclerView)
                }
                // Sections are built in the order audiobooks (1), dramas (2), novels (3), and
                // empty categories are skipped.
                val searchDataAllResult = mutableListOf<SearchTotalListEntity>()
                if (searchDataAll.albums.isNotEmpty()) {
                    // The third argument is true only when this section is the last one shown and
                    // has fewer than 3 items; for example, 2 albums with no dramas or novels gives
                    // true, but 2 albums plus 1 novel gives false for albums and true for novels.
                    searchDataAllResult.add(
                        SearchTotalListEntity(
                            getStringCompat(requireContext(), R.string.sound_book_text),
                            1,
                            searchDataAll.albums.size < 3 && searchDataAll.dramas.isEmpty() && searchDataAll.novels.isEmpty(),
                            searchDataAll.albums
                        )
                    )
                }
                if (searchDataAll.dramas.isNotEmpty()) {
                    searchDataAllResult.add(
                        SearchTotalListEntity(
                            getStringCompat(requireContext(), R.string.short_video_text),
                            2,
                            searchDataAll.dramas.size < 3 && searchDataAll.novels.isEmpty(),
                            searchDataAll.dramas
                        )
                    )
                }
                if (searchDataAll.novels.isNotEmpty()) {
                    searchDataAllResult.add(
                        SearchTotalListEntity(
                            getStringCompat(requireContext(), R.string.book_text),
                            3,
                            searchDataAll.novels.size < 3,
                            searchDataAll.novels
                        )
                    )
                }
                // Hides the empty-state container and shows the list container, which reverses
                // what addEmptyPage does.
                requireView().findViewById<FrameLayout>(R.id.mFlFragment).visibility = View.GONE
                requireView().findViewById<FrameLayout>(R.id.mFrvLayout).visibility = View.VISIBLE
                // setList replaces every section, so a new key's result never mixes with the
                // previous one.
                this.adapterAll?.setList(searchDataAllResult)
                // The section list has no paging of its own, so its footer is set to End at once.
                this.adapterAll?.setLoadMoreStatus(LoadMoreStatus.End)
            }
        } else {
            // The same all-empty check as the combined tab decides whether the empty page is
            // shown.
            mViewModel.searchResult.observe(viewLifecycleOwner) { searchData: SearchRankEntity? ->
                if (searchData == null || (
                            searchData.albums.isEmpty()
                                    && searchData.dramas.isEmpty()
                                    && searchData.novels.isEmpty()
                            )
                ) {
                    addEmptyPage()
                    return@observe
                }
                // Built once per view; the same adapter then gets the first page through setList
                // and later pages through addData.
                if (adapter == null) {
                    val innerRecyclerView =
                        LayoutInflater.from(requireContext())
                            .inflate(R.layout.fragment_search_result_list_single, null)
                    val rv = innerRecyclerView.findViewById<RecyclerView>(R.id.rv)

                    val innerAdapter =
                        object :
                            SimpleBaseQuickAdapter<SearchListEntity, BaseViewHolder>(
                                R.layout.item_search_result_list_all_child,
                                data = mutableListOf()
                            ) {
                            override fun convert(
                                helper: BaseViewHolder,
                                item: SearchListEntity
                            ) {
                                helper.itemView.findViewById<SadaTextView>(R.id.tvName).text =
                                    item.name
                                helper.itemView.findViewById<SadaTextView>(R.id.tvDesc).text =
                                    item.description
                                helper.itemView.findViewById<SadaTextView>(R.id.tvPlayCount).text =
                                    item.playCount
                                helper.itemView.findViewById<ImageView>(R.id.ivCover)
                                    .loadImage(
                                        item.posterUrl,
                                        ImageOptions().apply {
                                            setCornersRadius(8f.dpToPx().toInt())
                                        }
                                    )
                                if (item.tags.isEmpty()) {
                                    helper.itemView.findViewById<FlowLayout>(R.id.flTag).apply {
                                        visibility = View.GONE
                                    }
                                } else {
                                    helper.itemView.findViewById<FlowLayout>(R.id.flTag).apply {
                                        removeAllViews()
                                        item.tags.split(",").forEach {
                                            addView(SadaTextView(context).apply {
                                                text = it
                                                textSize = 9f
                                                setTextColor(
                                                    getColorCompat(
                                                        context,
                                                        R.color.text_color_fourteen
                                                    )
                                                )
                                                setBackgroundResource(R.drawable.shape_solid_bg_color_fifteen_3)
                                                setPadding(
                                                    5f.dpToPx().toInt(),
                                                    3f.dpToPx().toInt(),
                                                    5f.dpToPx().toInt(),
                                                    3f.dpToPx().toInt()
                                                )
                                            })
                                        }
                                    }.apply {
                                        visibility = View.VISIBLE
                                    }
                                }
                            }
                        }
                    // search(false) is the paging request here, while search() and the retry
                    // action use search(true); the next page comes back through searchResultMore
                    // and the footer state through loadMoreStatus.
                    innerAdapter.setOnLoadMoreListener {
                        mViewModel.search(false)
                    }
                    // The target screen comes from the type argument read again at tap time, and
                    // the id is read from the adapter field, which holds this same innerAdapter
                    // after the assignment below.
                    innerAdapter.setOnItemClickListener { _, view, pos ->
                        when (arguments?.getInt("type")) {
                            1 -> {
                                PlayActivity.startActivity(
                                    innerAdapter.context,
                                    adapter!!.data[pos].id,
                                    null,
                                    "searchPage",
                                    pos.toString(),
                                    null
                                )
                            }

                            2 -> {
                                ShortVideoDetailActivity.startActivity(
                                    innerAdapter.context,
                                    adapter!!.data[pos].id,
                                    null,
                                    null,
                                    null,
                                    "searchPage",
                                    "",
                                    adapter!!.data[pos].id
                                )
                            }

                            else -> {
                                ReadActivity.startActivity(
                                    innerAdapter.context,
                                    adapter!!.data[pos].id,
                                )
                            }
                        }
                    }
                    rv.adapter = innerAdapter
                    requireView().findViewById<FrameLayout>(R.id.mFrvLayout).addView(innerRecyclerView)
                    // Assigned last, after the list is attached; the null check above and the
                    // paging observers read this field.
                    adapter = innerAdapter
                }


                requireView().findViewById<FrameLayout>(R.id.mFlFragment).visibility = View.GONE
                requireView().findViewById<FrameLayout>(R.id.mFrvLayout).visibility = View.VISIBLE

                // The type captured in initView picks the list: 1 for albums, 2 for dramas, and
                // any other value for novels; setList replaces the previous first page.
                adapter?.setList(
                    when (type) {
                        1 -> {
                            searchData.albums
                        }

                        2 -> {
                            searchData.dramas
                        }

                        else -> {
                            searchData.novels
                        }
                    }
                )
            }
            // Appends the next page to the current list by the same type mapping; before the
            // adapter exists, the page is dropped.
            mViewModel.searchResultMore.observe(viewLifecycleOwner) { searchData ->
                adapter?.addData(
                    when (type) {
                        1 -> {
                            searchData.albums
                        }

                        2 -> {
                            searchData.dramas
                        }

                        else -> {
                            searchData.novels
                        }
                    }
                )
            }
            // Forwards the ViewModel's footer state, such as loading, end or fail, to the
            // adapter's load-more view.
            mViewModel.loadMoreStatus.observe(viewLifecycleOwner) { loadMoreStatus ->
                adapter?.setLoadMoreStatus(loadMoreStatus)
            }
        }
    }


    // 设置搜索关键字，首次调用时触发搜索；ViewModel 未就绪时延迟重试
    fun search(searchKey: String) {
        // mViewModel cannot be used until isViewModelInitialized() is true, so until then the call
        // reschedules itself instead of touching it.
        if (isViewModelInitialized()) {
            // The key is stored even when isLoaded is already true, so later paging and retry
            // requests use the latest key without starting a new search here.
            mViewModel.setSearchKey(searchKey)
            // Only the first call after a reset starts a request; later calls just update the key.
            if (isLoaded) return
            isLoaded = true
            // Type 0 loads the grouped result, and the other types load the first page of the
            // single list.
            if (mViewModel.getType() == 0) {
                mViewModel.searchAll()
            } else {
                mViewModel.search(true)

            }
        } else {
            // Retries on the main looper every 100 ms with no limit, logging each attempt, until
            // the ViewModel is ready.
            Handler(Looper.getMainLooper()).postDelayed({
                LogHelper.e("检查了几次")
                search(searchKey)
            }, 100)
        }
    }

    /**
     * 搜索结果为空，添加空页面
     */
    private fun addEmptyPage() {
        // The fixed tag keeps one empty fragment per container: the first empty result adds it,
        // and later ones call checkResult on the existing one.
        val emptyFragment = childFragmentManager.findFragmentByTag("SearchEmptyFragment")
        if (emptyFragment == null) {
            // commitAllowingStateLoss lets the transaction run even after the fragment's state has
            // been saved, at the cost of the change not being restored with that state.
            childFragmentManager.beginTransaction()
                .add(
                    R.id.mFlFragment, SearchEmptyFragment.newInstance(
                        mViewModel.getType(),
                        arguments?.getString("searchKeyList") ?: ""
                    ), "SearchEmptyFragment"
                )
                .commitAllowingStateLoss()
        } else {
            (emptyFragment as SearchEmptyFragment).checkResult()
        }
        // Shows the empty container and hides the list, which reverses the toggle the observers
        // apply for non-empty results.
        requireView().findViewById<FrameLayout>(R.id.mFlFragment).visibility = View.VISIBLE
        requireView().findViewById<FrameLayout>(R.id.mFrvLayout).visibility = View.GONE
    }

    /**
     * Loading and error states from the base class are drawn inside flLoading, apart from the
     * result and empty containers.
     */
    override fun providePageStateContainer(): View {
        return requireView().findViewById<FrameLayout>(R.id.flLoading)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The lists belong to the view: a new view builds its own from the results kept.
        adapterAll = null
        adapter = null
    }

    /**
     * Retrying from the error state repeats the search.
     */
    override fun pageStateErrorRetryAction() {
        // Unlike search(), this ignores isLoaded and leaves the key unchanged, so it reruns the
        // request with the key last set.
        if (mViewModel.getType() == 0) mViewModel.searchAll() else mViewModel.search(true)
    }

    /**
     * The layout must provide mFlFragment, mFrvLayout and flLoading, since all three are looked up
     * by id with requireView().
     */
    override fun layoutRes(): Int {
        return R.layout.fragment_search_result
    }

    override fun viewModelClass(): Class<SearchResultViewModel> {
        return SearchResultViewModel::class.java
    }

}
