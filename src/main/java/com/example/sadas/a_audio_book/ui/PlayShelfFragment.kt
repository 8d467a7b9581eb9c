/*
 * Shows the user's audiobook shelf as a right-to-left grid built over mViewModel.dataList; each
 * change to that list is followed by a matching adapter notify call. View model LiveData drive the
 * data: a first page replaces the list and appends an add-book tile, and later pages are inserted
 * before that tile. Manage mode removes the tile, makes taps toggle isCheck, and shows a bar with
 * select-all and delete, which opens a confirm dialog. adapter is lateinit and created in
 * initView, so initListener and the observers need initView to have run first.
 */
package com.example.sadas.a_audio_book.ui

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.example.sadas.R
import com.example.sadas.a_audio_book.viewmodel.PlayShelfViewModel
import com.example.sadas.base.BaseVmFragment
import com.example.sadas.brvah.CommonNullLoadMoreView
import com.example.sadas.brvah.SimpleBaseQuickAdapter
import com.example.sadas.brvah.decoration.GridItemAverageSpaceDecoration
import com.example.sadas.dialog.ConfirmDialogConfig
import com.example.sadas.dialog.ConfirmDialogFragment
import com.example.sadas.entity.MediaInfo
import com.example.sadas.ext.getStringCompat
import com.example.sadas.ext.singleClick
import com.example.sadas.loadsir.LoadContentStatus
import com.example.sadas.loadsir.getLoadSir
import com.example.sadas.report_data.ReportDataHelper
import com.example.sadas.report_data.entity.PageLeaveReportData
import com.example.sadas.utils.ImageOptions
import com.example.sadas.utils.dpToPx
import com.example.sadas.utils.loadImage
import com.example.sadas.view.SadaTextView
import com.jeremyliao.liveeventbus.LiveEventBus
import com.kingja.loadsir.callback.Callback
import com.scwang.smart.refresh.layout.SmartRefreshLayout

class PlayShelfFragment : BaseVmFragment<PlayShelfViewModel>() {

    private lateinit var adapter: SimpleBaseQuickAdapter<MediaInfo, BaseViewHolder>
    /**
     * Set once in initView from the MODE argument; it hides the title and makes the add-book tile
     * post a replace event.
     */
    private var isInsideMode: Boolean = false
    /**
     * True while in manage mode: the add-book tile is out of dataList, taps toggle isCheck, and
     * both bind paths draw check overlays instead of the red point.
     */
    var isManage = false

    override fun initObserver() {
        super.initObserver()
        mViewModel.mediaShelfList.observe(this) { list ->
            requireView().findViewById<SadaTextView>(R.id.tv_manage).isVisible = !list.isNullOrEmpty()
            // Full replace for a first page; the add-book tile is always appended, so 3 books give
            // 4 items with the tile at index 3.
            mViewModel.dataList.clear()
            mViewModel.dataList.addAll(list)
            mViewModel.dataList.add(getAddBookBtn())
            adapter.notifyDataSetChanged()
            // Uses the page size without the tile, so the tile never affects whether more pages
            // are expected.
            setLoadMoreStatue(list.size)
        }
        mViewModel.mediaShelfMoreList.observe(this) { list ->
            // The new block goes before the add-book tile (absent in manage mode).
            val at = mViewModel.dataList.size - if (isManage) 0 else 1
            // Example: 20 books plus the tile gives a size of 21, so at is 20; the next 20 books
            // fill indexes 20 to 39 and the tile moves to 40.
            mViewModel.dataList.addAll(at, list)
            adapter.notifyItemRangeInserted(at, list.size)
            setLoadMoreStatue(list.size)
        }
        mViewModel.refreshStatus.observe(this) { startRefresh ->
            if (startRefresh) {
                // true only plays the header animation; false ends it after the load finishes.
                requireView().findViewById<SmartRefreshLayout>(R.id.sm).autoRefreshAnimationOnly()
            } else {
                requireView().findViewById<SmartRefreshLayout>(R.id.sm).finishRefresh()
            }
        }
        mViewModel.loadContentStatus.observe(this) {
            // Only EMPTY_NEED_GOTO_HOME reaches onPageLoadSuccess here; other statuses are ignored
            // by this observer.
            if (it == LoadContentStatus.EMPTY_NEED_GOTO_HOME) {
                onPageLoadSuccess()
            }
        }
        LiveEventBus.get("user_login_state_changed", Boolean::class.javaObjectType).observe(this) { loginState ->
            if (loginState) {
                initData()
            } else {
                mViewModel.loadContentStatus.value = LoadContentStatus.NOT_LOGIN
            }
        }
        LiveEventBus.get("play_shelf_refresh", Boolean::class.javaObjectType).observe(this) {
            // autoRefresh returns false when it does not start a header refresh; refresh() then
            // reloads directly so the request is not dropped.
            if (!requireView().findViewById<SmartRefreshLayout>(R.id.sm).autoRefresh()) {
                refresh()
            }
        }
    }

    override fun initPageState() {
        // No container means no load-state views are registered, and loadSirService is left unset.
        if (providePageStateContainer() == null) {
            return
        }
        // Registers the container with the go-home text; Reload on the state view runs
        // pageStateErrorRetryAction, which calls initData.
        loadSirService =
            getLoadSir(context.getStringCompat(R.string.goto_home_collect_text)).register(
                providePageStateContainer()!!,
                Callback.OnReloadListener {
                    pageStateErrorRetryAction()
                })
    }

    private fun setLoadMoreStatue(size: Int) {
        // A short page is the last one: with a pageSize of 20, a page of 7 (or 0) ends paging,
        // while exactly 20 lets one more load run.
        if (size < mViewModel.pageSize) {
            requireView().findViewById<SmartRefreshLayout>(R.id.sm).finishLoadMoreWithNoMoreData()
        } else {
            requireView().findViewById<SmartRefreshLayout>(R.id.sm).finishLoadMore()
        }
    }

    override fun initView() {
        super.initView()
        // Only the exact value "insideMode" counts; missing arguments or any other value keep
        // outside mode.
        isInsideMode = arguments?.getString(MODE)?.equals("insideMode") == true
        if (isInsideMode) {
            requireView().findViewById<SadaTextView>(R.id.tv_title).visibility = View.GONE
        }
        // Two bind paths: convert draws a whole cell, while payload binds from the "isCheck"
        // notifications redraw only the overlays.
        adapter = object : SimpleBaseQuickAdapter<MediaInfo, BaseViewHolder>(
            R.layout.item_my_book_shelf, false, false, CommonNullLoadMoreView(),
            mViewModel.dataList
        ) {

            override fun onBindViewHolder(holder: BaseViewHolder, position: Int, payloads: MutableList<Any>) {
                super.onBindViewHolder(holder, position, payloads)
                // A payload bind leaves the cover and title as they are and updates only the mask,
                // check icon and red point.
                if (payloads.isNotEmpty()) {
                    val fmMediaInfo = mViewModel.dataList[position]
                    // The add-book tile carries no selection, so its overlays are left untouched.
                    if (fmMediaInfo.isAddBookBtn) return
                    if (isManage) {
                        // Unchecked books are masked and checked ones unmasked; the red point is
                        // hidden while managing.
                        holder.itemView.findViewById<View>(R.id.v_mask).isVisible =
                            !fmMediaInfo.isCheck
                        holder.itemView.findViewById<ImageView>(R.id.iv_check).isVisible = true
                        holder.itemView.findViewById<ImageView>(R.id.iv_red_point).isVisible = false
                        holder.itemView.findViewById<ImageView>(R.id.iv_check)
                            .setImageResource(if (fmMediaInfo.isCheck) R.drawable.ic_book_check else R.drawable.ic_book_uncheck)
                    } else {
                        holder.itemView.findViewById<ImageView>(R.id.iv_red_point).isVisible =
                            fmMediaInfo.isShowRedPoint
                        holder.itemView.findViewById<View>(R.id.v_mask).isVisible =
                            false
                        holder.itemView.findViewById<ImageView>(R.id.iv_check).isVisible = false
                    }
                }
            }

            override fun convert(holder: BaseViewHolder, item: MediaInfo) {
                // Every view is set in both branches because holders are reused between book cells
                // and the add-book tile.
                if (!item.isAddBookBtn) {
                    holder.itemView.findViewById<ImageView>(R.id.iv_cover).loadImage(item.imageUrl,
                        ImageOptions().apply {
                            // Covers get 10dp rounded corners.
                            cornersRadius = dpToPx(10f).toInt()
                        })
                    holder.itemView.findViewById<SadaTextView>(R.id.tv_title).text = item.name
                    holder.itemView.findViewById<SadaTextView>(R.id.tv_title).visibility = View.VISIBLE
                    if (isManage) {
                        holder.itemView.findViewById<View>(R.id.v_mask).isVisible = !item.isCheck
                        holder.itemView.findViewById<ImageView>(R.id.iv_check).isVisible = true
                        holder.itemView.findViewById<ImageView>(R.id.iv_red_point).isVisible = false
                        holder.itemView.findViewById<ImageView>(R.id.iv_check)
                            .setImageResource(if (item.isCheck) R.drawable.ic_book_check else R.drawable.ic_book_uncheck)
                    } else {
                        holder.itemView.findViewById<ImageView>(R.id.iv_red_point).isVisible =
                            item.isShowRedPoint
                        holder.itemView.findViewById<View>(R.id.v_mask).isVisible = false
                        holder.itemView.findViewById<ImageView>(R.id.iv_check).isVisible = false
                    }
                } else {
                    holder.itemView.findViewById<View>(R.id.v_mask).isVisible = false
                    holder.itemView.findViewById<ImageView>(R.id.iv_red_point).isVisible =
                        false
                    // The tile reuses the cover view for the add icon and hides the title and all
                    // overlays.
                    holder.itemView.findViewById<ImageView>(R.id.iv_cover).setImageResource(R.drawable.ic_add_book)
                    holder.itemView.findViewById<SadaTextView>(R.id.tv_title).visibility = View.GONE
                    holder.itemView.findViewById<ImageView>(R.id.iv_check).isVisible = false
                }
            }
        }.apply {
            setOnLoadMoreListener {
                // Adapter load-more asks for the next page without the header animation or
                // clearing the cache.
                mViewModel.loadMediaShelf(false, false)
            }
        }
        requireView().findViewById<RecyclerView>(R.id.rv)
            .addItemDecoration(GridItemAverageSpaceDecoration(10f))

        requireView().findViewById<RecyclerView>(R.id.rv).adapter = adapter
        // RTL direction makes the grid fill from the right edge.
        requireView().findViewById<RecyclerView>(R.id.rv).layoutDirection =
            View.LAYOUT_DIRECTION_RTL
    }

    /**
     * Leaves manage mode first: showNormalModeUi restores the normal texts and hides fmManage, and
     * setCheck(false) clears isManage and the delete state; then reloads with the cache cleared.
     */
    internal fun refresh() {
        showNormalModeUi()
        setCheck(false)
        mViewModel.loadMediaShelf(
            refreshAnimation = false, clearCache = true
        )
    }

    /**
     * Told when the shelf stops scrolling, through the handler below.
     */
    var mOnPlayShelfScrollListener: OnPlayShelfScrollListener? = null

    override fun initListener() {
        super.initListener()
        // Main-looper handler given to ShelfScrollListener; a message with what == 1 calls
        // onScrollStop on the listener, if one is set.
        val handler = object : Handler(Looper.getMainLooper()) {  //创建Handler，名字为handler对象，此时是主线程
            override fun handleMessage(msg: Message) { //重写handleMessage函数，接收什么信息与msg.what的值有关
                super.handleMessage(msg)
                if (msg.what == 1) {
                    mOnPlayShelfScrollListener?.onScrollStop()
                }
            }
        }
        requireView().findViewById<RecyclerView>(R.id.rv)
            .addOnScrollListener(ShelfScrollListener(handler, this))
        requireView().findViewById<SmartRefreshLayout>(R.id.sm).setOnRefreshListener {
            // A pull-down always leaves manage mode before reloading, through refresh().
            refresh()
        }
        requireView().findViewById<SmartRefreshLayout>(R.id.sm).setOnLoadMoreListener {
            // The layout's own load-more requests the next page, the same call as the adapter's
            // load-more.
            mViewModel.loadMediaShelf(refreshAnimation = false, clearCache = false)
        }
        requireView().findViewById<SadaTextView>(R.id.tv_manage).singleClick {
            // While isManage is true this exits manage mode; otherwise showManageModeUi shows the
            // manage bar and isManage becomes true.
            if (isManage) {
                // The tile is appended again at the end before leaving manage mode, so normal mode
                // keeps its last-item rule.
                adapter.addData(getAddBookBtn())
                showNormalModeUi()
                // setCheck(!isManage) flips isManage and resets delete and select-all.
                setCheck(!isManage)
            } else {
                // The tile is always the last item in normal mode, so removing lastIndex takes it
                // out before managing.
                adapter.removeAt(mViewModel.dataList.lastIndex)
                showManageModeUi()
                setCheck(!isManage)
            }
            // With no items left a full redraw is enough; otherwise every isCheck is cleared with
            // payload updates, which also redraw overlays for the new mode.
            if (mViewModel.dataList.isEmpty()) {
                adapter.notifyDataSetChanged()
            } else {
                setAllCheckListData(false)
            }
        }
        requireView().findViewById<LinearLayout>(R.id.ll_check).singleClick {
            // Toggling select-all enables delete exactly when everything is selected and applies
            // that state to every item.
            requireView().findViewById<LinearLayout>(R.id.ll_check).isSelected =
                !requireView().findViewById<LinearLayout>(R.id.ll_check).isSelected
            requireView().findViewById<SadaTextView>(R.id.tv_delete).isEnabled =
                requireView().findViewById<LinearLayout>(R.id.ll_check).isSelected
            setAllCheckListData(requireView().findViewById<LinearLayout>(R.id.ll_check).isSelected)
        }

        // position indexes dataList directly, which matches the adapter's order.
        adapter.setOnItemClickListener { adapter, view, position ->
            if (isManage) {
                onManageItemClick(position)
            } else {
                if (mViewModel.dataList[position].isAddBookBtn) {
                    // Outside mode gives the add-book tile no action; inside mode posts an empty
                    // replace event.
                    if (isInsideMode) {
                        LiveEventBus.get("replace_media_shelf_from_inside", String::class.java).post("")
                    }
                } else {
                    // Opens the player for the tapped book, passing this page id and a source
                    // label ending in the position.
                    PlayActivity.startActivity(
                        context,
                        mViewModel.dataList[position].id,
                        null,
                        PAGE_ID,
                        "有声书瀑布流_$position",
                        mViewModel.dataList[position].id
                    )
                }
            }
        }
        requireView().findViewById<SadaTextView>(R.id.tv_delete).singleClick {
            val tip = getString(R.string.confirm_delete_text)
            val cancelText = getString(R.string.cancel_text)
            val confirmText = getString(R.string.delete_text)
            // Delete only confirms here; the actual removal is left to DeleteConfirmCallback,
            // which receives this fragment.
            val dialog = ConfirmDialogFragment.newInstance(ConfirmDialogConfig(
                cancelText = cancelText,
                confirmText = confirmText,
                tip = tip,
                confirmCallback = DeleteConfirmCallback(this@PlayShelfFragment)
            ))

            dialog.show(childFragmentManager)
        }
    }

    private fun getAddBookBtn(): MediaInfo {
        // The tile is a MediaInfo marked only by isAddBookBtn; every bind and click path checks
        // that flag.
        return MediaInfo(null, isAddBookBtn = true)
    }

    private fun setAllCheckListData(isCheck: Boolean) {
        mViewModel.dataList.forEachIndexed { index, fmMediaInfo ->
            fmMediaInfo.isCheck = isCheck
            // The "isCheck" payload sends each item through the partial bind path instead of a
            // full convert.
            adapter.notifyItemChanged(index, "isCheck")
        }
    }

    private fun onManageItemClick(position: Int) {
        // Example: 3 items with 2 checked enable delete with select-all off; checking the third
        // turns select-all on. The tile is out of dataList here, so it does not affect these
        // checks.
        mViewModel.dataList[position].isCheck = !mViewModel.dataList[position].isCheck
        adapter.notifyItemChanged(position, "isCheck")
        requireView().findViewById<SadaTextView>(R.id.tv_delete).isEnabled =
            mViewModel.dataList.find { it.isCheck } != null
        requireView().findViewById<LinearLayout>(R.id.ll_check).isSelected =
            mViewModel.dataList.find { !it.isCheck } == null
    }

    override fun pageStateErrorRetryAction() {
        // Retry repeats the initial full load.
        initData()
    }

    override fun providePageStateContainer(): View? {
        // May be null, in which case initPageState registers nothing.
        return requireView().findViewById(R.id.flLoadPageStateContainer)
    }

    override fun initData() {
        super.initData()
        // Initial load shows the header animation and clears the cache.
        mViewModel.loadMediaShelf(
            refreshAnimation = true, clearCache = true
        )
    }

    private fun showNormalModeUi() {
        // Normal mode: the button reads manage, the title shows the shelf, and the manage bar is
        // hidden.
        requireView().findViewById<SadaTextView>(R.id.tv_manage)
            .text = getString(R.string.manage_text)
        requireView().findViewById<SadaTextView>(R.id.tv_title)
            .text = getString(R.string.my_book_shelf_text)
        requireView().findViewById<FrameLayout>(R.id.fmManage).isVisible = false
    }

    private fun showManageModeUi() {
        // Manage mode: the button reads complete, the title changes, and the manage bar is shown.
        requireView().findViewById<SadaTextView>(R.id.tv_manage)
            .text = getString(R.string.complete_text)
        requireView().findViewById<SadaTextView>(R.id.tv_title)
            .text = getString(R.string.manage_book_shelf_text)
        requireView().findViewById<FrameLayout>(R.id.fmManage).isVisible = true
    }

    /**
     * [manage] becomes isManage; delete is always disabled and select-all cleared, so no selection
     * carries across a mode switch.
     */
    private fun setCheck(manage: Boolean) {
        requireView().findViewById<SadaTextView>(R.id.tv_delete).isEnabled = false
        isManage = manage
        requireView().findViewById<LinearLayout>(R.id.ll_check).isSelected = false
    }

    override fun onResume() {
        super.onResume()
        // Starts page timing each time the page comes to the front.
        ReportDataHelper.onPageStart(PAGE_ID)
    }

    override fun onPause() {
        super.onPause()
        // Ends page timing and reports a page visit from pageInTime up to now.
        ReportDataHelper.onPageEnd(PAGE_ID)
        ReportDataHelper.reportEvent(
            eventName = "eventPageVisit",
            eventData = PageLeaveReportData(
                pageId = PAGE_ID,
                pageName = "收藏-有声书",
                startTime = pageInTime.toString(),
                endTime = System.currentTimeMillis().toString(),
                fromPageId = "mainPage",
                fromEventId = "0",
                fromVideoId = "0",
                fromAudioId = "0"
            )
        )
    }

    override fun layoutRes(): Int {
        return R.layout.fragment_novel_shelf
    }

    override fun viewModelClass(): Class<PlayShelfViewModel> {
        return PlayShelfViewModel::class.java
    }

    /**
     * onScrollStop is called from this fragment's handler; onScrolling is left to whatever else
     * holds the listener.
     */
    interface OnPlayShelfScrollListener {
        fun onScrolling()
        fun onScrollStop()
    }

    companion object {
        /**
         * Defaults to outside mode; pass "insideMode" for the embedded variant.
         */
        fun newInstance(type: String = "outsideMode"): PlayShelfFragment {
            return PlayShelfFragment().apply {
                arguments = Bundle().apply {
                    putString(MODE, type)
                }
            }
        }

        /**
         * Argument key read back in initView.
         */
        private const val MODE = "mode"

        /**
         * Page id used for timing, the visit report and player launches.
         */
        private const val PAGE_ID = "albumCollectPage"
    }

}
