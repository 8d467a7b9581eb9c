/*
 * Shows the user's novel shelf as a grid, with an "add book" placeholder entry kept at the end,
 * plus pull-to-refresh, load-more and a manage mode for selecting and deleting books. Lists from
 * NovelViewModel's LiveData are copied into dataList, which the adapter is built over, and each
 * change to dataList is followed by an adapter notify. Entering manage mode removes the
 * placeholder and sets isManage. Both full binds and "isCheck" payload binds read isManage to pick
 * mask, check mark and red-point visibility. The "insideMode" argument switches the reported page
 * id and name, hides the title and is passed to every shelf load and delete.
 */
package com.example.sadas.a_novel.ui

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.example.sadas.R
import com.example.sadas.a_novel.entity.NovelShelfEntity
import com.example.sadas.a_novel.viewmodel.NovelViewModel
import com.example.sadas.base.BaseVmFragment
import com.example.sadas.brvah.CommonNullLoadMoreView
import com.example.sadas.brvah.SimpleBaseQuickAdapter
import com.example.sadas.brvah.decoration.GridItemAverageSpaceDecoration
import com.example.sadas.dialog.ConfirmDialogConfig
import com.example.sadas.dialog.ConfirmDialogFragment
import com.example.sadas.ext.getStringCompat
import com.example.sadas.ext.singleClick
import com.example.sadas.loadsir.LoadContentStatus
import com.example.sadas.loadsir.getLoadSir
import com.example.sadas.report_data.ReportDataHelper
import com.example.sadas.report_data.entity.PageLeaveReportData
import com.example.sadas.report_data.entity.TemplateReportData
import com.example.sadas.utils.ImageOptions
import com.example.sadas.utils.dpToPx
import com.example.sadas.utils.loadImage
import com.example.sadas.view.SadaTextView
import com.jeremyliao.liveeventbus.LiveEventBus
import com.scwang.smart.refresh.layout.SmartRefreshLayout

class NovelShelfFragment : BaseVmFragment<NovelViewModel>() {
    private lateinit var adapter: SimpleBaseQuickAdapter<NovelShelfEntity, BaseViewHolder>
    /**
     * Set once in initView from the MODE argument. It chooses which shelf the view model loads and
     * deletes from.
     */
    private var isInsideMode = false
    /**
     * True while manage mode is on. During that time the placeholder entry is absent from dataList
     * and the adapter binds check marks instead of red points.
     */
    var isManage = false

    companion object {
        private const val MODE = "mode"
        /**
         * Only the exact string "insideMode" is tested in initView, so the default or any other
         * value gives the outside shelf.
         */
        fun newInstance(type: String = "outsideMode") = NovelShelfFragment().apply {
            arguments = Bundle().apply {
                putString(MODE, type)
            }
        }
    }

    /**
     * Receives scroll start and stop signals from the list's scroll listener. It may stay null.
     */
    var mOnNovelShelfScrollListener: OnNovelShelfScrollListener? = null
    /**
     * Book entries in display order, followed by one placeholder whenever manage mode is off.
     */
    var dataList: MutableList<NovelShelfEntity> = mutableListOf()
    var pageName: String = "小说书架页"
    private var PAGE_ID = "novelShelfPage"

    override fun initObserver() {
        super.initObserver()
        mViewModel.novelShelfList.observe(this) {
            // The manage button shows only when the returned list has at least one book.
            requireView().findViewById<SadaTextView>(R.id.tv_manage).isVisible = it.isNullOrEmpty().not()
            dataList.clear()
            dataList.addAll(it)
            // A full reload always appends a fresh placeholder after the books.
            dataList.add(getAddBookBtn())
            adapter.notifyDataSetChanged()
            // The count passed is the books just received, not dataList's size, so the placeholder
            // does not affect the no-more-data check.
            setLoadMoreStatue(it.size)
        }
        mViewModel.novelShelfMoreList.observe(this) {
            // 管理模式下列表末尾没有“添加书籍”项
            if (!isManage) adapter.removeAt(dataList.lastIndex)
            dataList.addAll(it)
            if (!isManage) dataList.add(getAddBookBtn())
            // The new books and, outside manage mode, the add-book entry moved behind them.
            val inserted = it.size + if (isManage) 0 else 1
            // Example outside manage mode: 20 books plus the placeholder (21 entries) and a page
            // of 5. The placeholder is removed, giving 20. The 5 books and a new placeholder
            // follow, giving 26. inserted is 6, so the range starts at index 20.
            adapter.notifyItemRangeInserted(dataList.size - inserted, inserted)
            setLoadMoreStatue(it.size)
        }
        mViewModel.refreshStatus.observe(this) {
            if (it) {
                // True plays the header's refresh animation, and false ends it.
                requireView().findViewById<SmartRefreshLayout>(R.id.sm).autoRefreshAnimationOnly()
            } else {
                requireView().findViewById<SmartRefreshLayout>(R.id.sm).finishRefresh()
            }
        }
        // A login reloads the shelf. A logout switches the page state to the not-logged-in view.
        LiveEventBus.get("user_login_state_changed", Boolean::class.javaObjectType).observe(this) {
            if (it) {
                initData()
            } else {
                mViewModel.loadContentStatus.value = LoadContentStatus.NOT_LOGIN
            }
        }
        LiveEventBus.get("novel_shelf_refresh", Boolean::class.javaObjectType).observe(this) {
            // autoRefresh returns false when the layout cannot start a refresh. refresh() then
            // reloads directly. On success, the refresh listener set in initListener calls
            // refresh().
            if (!requireView().findViewById<SmartRefreshLayout>(R.id.sm).autoRefresh()) refresh()
        }
    }

    override fun initPageState() {
        // Without a container view there is nothing for LoadSir to wrap, so no page-state service
        // is set.
        if (providePageStateContainer() == null) {
            return
        }
        val loadSir = getLoadSir(
            getStringCompat(
                context,
                R.string.goto_home_collect_text
            )
        )
        // A retry from the error or empty view runs pageStateErrorRetryAction, which reloads
        // through initData.
        setLoadSirService(loadSir.register(providePageStateContainer()!!) {
            pageStateErrorRetryAction()
        })
    }

    private fun setLoadMoreStatue(size: Int) {
        // A page shorter than pageSize marks the end. With pageSize 20, receiving 12 calls
        // finishLoadMoreWithNoMoreData. Exactly 20 keeps load-more open, and the next load then
        // returns fewer items and ends it.
        if (size < mViewModel.pageSize) {
            requireView().findViewById<SmartRefreshLayout>(R.id.sm).finishLoadMoreWithNoMoreData()
        } else {
            requireView().findViewById<SmartRefreshLayout>(R.id.sm).finishLoadMore()
        }
    }

    override fun initView() {
        super.initView()
        // With no arguments, the null string compares unequal, so the mode is outside.
        isInsideMode = arguments?.getString(MODE).equals("insideMode")
        PAGE_ID = if (isInsideMode) "novelCollectPage" else "novelShelfPage"
        pageName = if (isInsideMode) "收藏-小说" else "小说书架页"
        // Inside mode hides the title, while showNormalModeUi and showManageModeUi still change
        // its text.
        if (isInsideMode) requireView().findViewById<SadaTextView>(R.id.tv_title).isGone = true

        adapter = object : SimpleBaseQuickAdapter<NovelShelfEntity, BaseViewHolder>(
            R.layout.item_my_book_shelf,
            false,
            false,
            CommonNullLoadMoreView(),
            dataList
        ) {
            // Holders are recycled between the placeholder and books, so every branch sets the
            // visibility of each view it depends on. The placeholder shows only the add-book icon
            // and returns before any book data is read.
            override fun convert(holder: BaseViewHolder, item: NovelShelfEntity) {
                if (item.isAddBookBtn) {
                    holder.itemView.findViewById<View>(R.id.v_mask).isGone = true
                    holder.itemView.findViewById<ImageView>(R.id.iv_red_point).isGone = true
                    holder.itemView.findViewById<ImageView>(R.id.iv_cover).setImageResource(
                        R.drawable.ic_add_book
                    )
                    holder.itemView.findViewById<SadaTextView>(R.id.tv_title).isGone = true
                    holder.itemView.findViewById<ImageView>(R.id.iv_check).isGone = true
                    return
                }
                holder.itemView.findViewById<ImageView>(R.id.iv_cover).loadImage(
                    item.posterUrl,
                    ImageOptions().apply {
                        cornersRadius = 10f.dpToPx().toInt()
                    })
                holder.itemView.findViewById<SadaTextView>(R.id.tv_title).text = item.novelName
                // The title is shown again because this holder may have been used for the
                // placeholder before.
                holder.itemView.findViewById<SadaTextView>(R.id.tv_title).isGone = false
                if (isManage) {
                    // The mask is visible on unchecked books and hidden on checked ones, so
                    // selected covers stand out.
                    holder.itemView.findViewById<View>(R.id.v_mask).isGone = item.isCheck
                    holder.itemView.findViewById<ImageView>(R.id.iv_check).isGone = false
                    holder.itemView.findViewById<ImageView>(R.id.iv_red_point).isGone = true
                    holder.itemView.findViewById<ImageView>(R.id.iv_check).setImageResource(
                        if (item.isCheck) R.drawable.ic_book_check else R.drawable.ic_book_uncheck
                    )
                } else {
                    // Outside manage mode the red point follows each book's flag, and the check UI
                    // is hidden.
                    holder.itemView.findViewById<ImageView>(R.id.iv_red_point).isGone = !item.isShowRedPoint
                    holder.itemView.findViewById<View>(R.id.v_mask).isGone = true
                    holder.itemView.findViewById<ImageView>(R.id.iv_check).isGone = true
                }
            }

            override fun onBindViewHolder(
                holder: BaseViewHolder,
                position: Int,
                payloads: MutableList<Any>
            ) {
                super.onBindViewHolder(holder, position, payloads)
                // A non-empty payload comes from the "isCheck" notifications. This branch
                // re-applies only the check, mask and red-point state, read from dataList by
                // position, without reloading the cover.
                if (payloads.isNotEmpty()) {
                    val data = dataList[position]
                    // The placeholder has no check state to refresh.
                    if (data.isAddBookBtn) return
                    if (isManage) {
                        holder.itemView.findViewById<View>(R.id.v_mask).isGone = data.isCheck
                        holder.itemView.findViewById<ImageView>(R.id.iv_check).isGone = false
                        holder.itemView.findViewById<ImageView>(R.id.iv_red_point).isGone = true
                        holder.itemView.findViewById<ImageView>(R.id.iv_check).setImageResource(
                            if (data.isCheck) R.drawable.ic_book_check else R.drawable.ic_book_uncheck
                        )
                    } else {
                        holder.itemView.findViewById<ImageView>(R.id.iv_red_point).isGone =
                            !data.isShowRedPoint
                        holder.itemView.findViewById<View>(R.id.v_mask).isGone = true
                        holder.itemView.findViewById<ImageView>(R.id.iv_check).isGone = true
                    }

                }
            }
        }
        adapter.setOnLoadMoreListener {
            // Same load-more request as the refresh layout's listener in initListener.
            mViewModel.loadNovelShelf(false, false, isInsideMode)
        }
        requireView().findViewById<RecyclerView>(R.id.rv).addItemDecoration(
            GridItemAverageSpaceDecoration(10f)
        )
        requireView().findViewById<RecyclerView>(R.id.rv).adapter = adapter
        // A grid layout manager follows this direction when placing columns, so the first column
        // sits at the right.
        requireView().findViewById<RecyclerView>(R.id.rv).layoutDirection = View.LAYOUT_DIRECTION_RTL
    }

    /**
     * The manage UI is left and the selection state cleared before the reload. The placeholder
     * returns when the observer appends it to the full list.
     */
    private fun refresh() {
        showNormalModeUi()
        setCheck(false)
        mViewModel.loadNovelShelf(false, true, isInsideMode)
    }

    override fun initListener() {
        super.initListener()
        // A main-thread handler delays the stop signal to a later message. A new scroll state
        // arriving first removes that message, so onScrollStop fires only if the list stays idle
        // until it runs.
        val handler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                if (msg.what == 1) {
                    mOnNovelShelfScrollListener?.onScrollStop()  // 停止滚动
                }
            }
        }
        requireView().findViewById<RecyclerView>(R.id.rv).addOnScrollListener(
            object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        handler.sendEmptyMessage(1)
                    } else {
                        handler.removeMessages(1)
                        // Sent on every non-idle state change, so dragging followed by settling
                        // calls it twice.
                        mOnNovelShelfScrollListener?.onScrolling()
                    }
                }
            }
        )
        requireView().findViewById<SmartRefreshLayout>(R.id.sm).setOnRefreshListener {
            refresh()
        }
        requireView().findViewById<SmartRefreshLayout>(R.id.sm).setOnLoadMoreListener {
            mViewModel.loadNovelShelf(false, false, isInsideMode)
        }
        requireView().findViewById<SadaTextView>(R.id.tv_manage).singleClick {
            // dataList normally still holds the placeholder when no books are loaded, so this
            // guard alone does not stop a toggle.
            if (dataList.isEmpty()) return@singleClick
            // setCheck(!isManage) flips isManage. showNormalModeUi restores the normal labels and hides
            // the manage bar, and showManageModeUi shows them for manage mode.
            if (isManage) {
                // The placeholder goes back at the end before isManage is cleared.
                adapter.addData(getAddBookBtn())
                showNormalModeUi()
                setCheck(!isManage)
            } else {
                // The last entry is taken to be the placeholder and removed before manage mode
                // begins.
                adapter.removeAt(dataList.lastIndex)
                showManageModeUi()
                setCheck(!isManage)
            }
            // Example: a shelf holding only the placeholder becomes empty after it is removed, so
            // the list is redrawn in full. Otherwise every remaining entry is unchecked through
            // payload binds.
            if (dataList.isEmpty()) {
                adapter.notifyDataSetChanged()
            } else {
                setAllCheckListData(false)
            }
        }
        requireView().findViewById<LinearLayout>(R.id.ll_check).singleClick {
            // The select-all state is toggled first. The delete button and every entry's check
            // then follow the new state.
            requireView().findViewById<LinearLayout>(R.id.ll_check).isSelected =
                !requireView().findViewById<LinearLayout>(R.id.ll_check).isSelected
            requireView().findViewById<SadaTextView>(R.id.tv_delete).isEnabled =
                requireView().findViewById<LinearLayout>(R.id.ll_check).isSelected
            setAllCheckListData(requireView().findViewById<LinearLayout>(R.id.ll_check).isSelected)
        }
        adapter.setOnItemClickListener { _, _, position ->
            if (isManage) {
                // In manage mode a tap only toggles that entry. No book is opened.
                onManageItemClick(position)
            } else {
                // The placeholder posts the shelf icon resource on the replace event. Inside mode
                // also posts an empty string on its own event.
                if (dataList[position].isAddBookBtn) {
                    if (isInsideMode) {
                        LiveEventBus.get("replace_novel_shelf", Int::class.javaObjectType)
                            .post(R.drawable.ic_my_novel_shelf)
                        LiveEventBus.get("replace_novel_shelf_from_inside", String::class.java).post("")
                    } else {
                        LiveEventBus.get("replace_novel_shelf", Int::class.javaObjectType)
                            .post(R.drawable.ic_my_novel_shelf)
                    }
                } else {
                    // The click report carries the adapter position as a string, with the book's
                    // Chinese name.
                    ReportDataHelper.reportEvent(
                        "eventClickRecommend",
                        TemplateReportData(
                            PAGE_ID,
                            "小说书架",
                            "9",
                            position.toString(),
                            "novel",
                            dataList[position].novelNameCn,
                        )
                    )
                    ReadActivity.startActivity(
                        context,
                        bookId = dataList[position].novelId,
                        isFromShelf = true,
                        pageName = PAGE_ID,
                        entryFloatScreen = "小说书架_$position",
                        adSource = null
                    )
                }
            }
        }
        requireView().findViewById<SadaTextView>(R.id.tv_delete).singleClick {
            // Delete is the dialog's left button and cancel is the right. Only the left button has
            // an action.
            ConfirmDialogFragment.newInstance(
                ConfirmDialogConfig(
                    content = getString(R.string.confirm_delete_text),
                    rightTxt = getString(R.string.cancel_text),
                    leftTxt = getString(R.string.delete_text),
                    onClickLeft = {
                        // 删除已勾选的书籍
                        mViewModel.deleteNovelShelf(dataList.filter { it.isCheck }, isInsideMode)
                    }
                )
            ).show(childFragmentManager)
        }
    }

    // 列表末尾的“添加书籍”占位项
    private fun getAddBookBtn(): NovelShelfEntity {
        // Only isAddBookBtn is set, so the entry carries no book data, and convert and the payload
        // bind return early for it.
        return NovelShelfEntity(isAddBookBtn = true)
    }

    private fun setAllCheckListData(isCheck: Boolean) {
        // Each index gets its own "isCheck" payload notification, so n entries cause n partial
        // rebinds and covers are not reloaded.
        dataList.forEachIndexed { index, novelShelfEntity ->
            dataList[index].isCheck = isCheck
            adapter.notifyItemChanged(index, "isCheck")
        }
    }

    /**
     * Example with 3 books: checking 2 enables delete but leaves select-all off. Checking the
     * third also turns select-all on, since no unchecked entry remains.
     */
    private fun onManageItemClick(position: Int) {
        dataList[position].apply {
            isCheck = !dataList[position].isCheck
            // The payload limits the rebind to the check state handled in onBindViewHolder.
            adapter.notifyItemChanged(position, "isCheck")
        }
        requireView().findViewById<SadaTextView>(R.id.tv_delete).isEnabled =
            dataList.find { it.isCheck == true } != null
        requireView().findViewById<LinearLayout>(R.id.ll_check).isSelected =
            (dataList.find {
                it.isCheck == false
            } == null)
    }

    override fun pageStateErrorRetryAction() {
        //重试触发的方法
        initData()
    }

    /**
     * This layout is both where LoadSir shows loading, error and empty views and the null check
     * used by initPageState.
     */
    override fun providePageStateContainer(): View? {
        //状态栏菊花 加载中  加载失败  加载成功
        return requireView().findViewById<RelativeLayout>(R.id.flLoadPageStateContainer)
    }

    override fun initData() {
        super.initData()
        // Unlike refresh() and load-more, this request passes true as its first argument.
        mViewModel.loadNovelShelf(true, true, isInsideMode)
    }

    /**
     * Restores the manage button label and title for normal mode and hides the bottom manage bar.
     */
    private fun showNormalModeUi() {
        requireView().findViewById<SadaTextView>(R.id.tv_manage).text = getString(R.string.manage_text)
        requireView().findViewById<SadaTextView>(R.id.tv_title).text = getString(R.string.my_book_shelf_text)
        requireView().findViewById<FrameLayout>(R.id.fmManage).isGone = true
    }

    /**
     * Switches the manage button to its completion label and the title to the manage wording, and
     * shows the bar holding select-all and delete.
     */
    private fun showManageModeUi() {
        requireView().findViewById<SadaTextView>(R.id.tv_manage).text = getString(R.string.complete_text)
        requireView().findViewById<SadaTextView>(R.id.tv_title).text = getString(R.string.manage_book_shelf_text)
        requireView().findViewById<FrameLayout>(R.id.fmManage).isGone = false
    }

    private fun setCheck(manage: Boolean) {
        // Whatever manage is, delete is disabled and select-all is cleared, so no earlier selection
        // carries into the new mode.
        requireView().findViewById<SadaTextView>(R.id.tv_delete).isEnabled = false
        isManage = manage
        requireView().findViewById<LinearLayout>(R.id.ll_check).isSelected = false
    }

    /**
     * Implemented by the host to react to list scrolling. onScrolling can repeat while a scroll
     * continues.
     */
    interface OnNovelShelfScrollListener {
        fun onScrollStop()
        fun onScrolling()
    }

    override fun layoutRes(): Int {
        return R.layout.fragment_novel_shelf
    }

    override fun viewModelClass(): Class<NovelViewModel> {
        return NovelViewModel::class.java
    }

    override fun onResume() {
        super.onResume()
        // Starts page timing under PAGE_ID, which initView has already set to the inside or
        // outside id.
        ReportDataHelper.onPageStart(PAGE_ID)
    }

    override fun onPause() {
        super.onPause()
        // Page timing ends here, and a visit event is sent with the base class's pageInTime and
        // the current time as the leave time.
        ReportDataHelper.onPageEnd(PAGE_ID)
        ReportDataHelper.reportEvent(
            "eventPageVisit",
            PageLeaveReportData(
                PAGE_ID,
                pageName,
                pageInTime.toString(),
                System.currentTimeMillis().toString(),
                "mainPage",
                "0",
                "0",
                "0"
            )
        )
    }
}
