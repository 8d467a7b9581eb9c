/*
 * Shows the user's gold balance, a horizontal row of VIP-day gifts that can be bought with gold,
 * and a vertical list of gold records, both inside one scroller. initData asks the view model for
 * page data, and initObserver stores the balance in mMineGolds before filling both adapters, so
 * gift rows are bound against the current balance. Buying goes through a confirm dialog, then
 * doExchangeVip, whose callback posts a user-info update event and reloads the page, which arrives
 * again through the observer. A question icon opens a popup tip placed under it.
 */
package com.example.sadas.ui.task

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.donkingliang.consecutivescroller.ConsecutiveScrollerLayout
import com.example.sadas.R
import com.example.sadas.api.domain.ExchangeGiftInfo
import com.example.sadas.api.domain.GoldRecordInfo
import com.example.sadas.base.BaseVmActivity
import com.example.sadas.ext.getStringCompat
import com.example.sadas.ext.singleClick
import com.example.sadas.store.getUserLanguage
import com.example.sadas.store.isUy
import com.example.sadas.ui.feedback.HelpCenterActivity
import com.example.sadas.ui.task.dialog.GoldExchangeConfirmDialog
import com.example.sadas.ui.task.dialog.GoldExchangeSuccessDialog
import com.example.sadas.utils.LogHelper
import com.example.sadas.utils.dpToPx
import com.example.sadas.view.SadaTextView
import com.jeremyliao.liveeventbus.LiveEventBus

/*
* 金币兑换与交易记录
* 两个RecyclerView承担不同板块展示功能，滚动效果统一（ConsecutiveScroller）
* */
class ExchangeGiftAndDetailActivity : BaseVmActivity<ExchangeAndDetailViewModel>() {

    private lateinit var mGiftAdapter: BaseQuickAdapter<ExchangeGiftInfo, BaseViewHolder>
    private lateinit var mRecordAdapter: BaseQuickAdapter<GoldRecordInfo, BaseViewHolder>
    /**
     * Gold balance from the latest page data; it starts at 0, so every gift that costs gold stays
     * disabled until data arrives.
     */
    var mMineGolds = 0

    override fun layoutRes() = R.layout.activity_exchange_gift_and_detail

    override fun viewModelClass() = ExchangeAndDetailViewModel::class.java

    override fun needInjectLoadingView() = true

    override fun initView() {
        changeStatusBarDarkMode(true)
        // Read once here and captured by the gift adapter, unlike the record rows, which call
        // isUy() on every bind.
        val isUyLanguage = getUserLanguage() == "uy"
        //礼品
        mGiftAdapter =
            object : BaseQuickAdapter<ExchangeGiftInfo, BaseViewHolder>(
                R.layout.item_gold_exchange_vip,
            ) {
                override fun convert(holder: BaseViewHolder, item: ExchangeGiftInfo) {
                    // Drives the background choice and the edge margins below; with no header
                    // views it equals the layout position.
                    val position = holder.layoutPosition + headerLayoutCount
                    holder.itemView.run {
                        findViewById<TextView>(R.id.tvVipDays).text = item.days.toString()
                        findViewById<TextView>(R.id.tvVipDaysUy).text = item.days.toString()
                        findViewById<TextView>(R.id.tvVipDaysUy).visibility =
                            if (isUyLanguage) View.VISIBLE else View.GONE
                        findViewById<TextView>(R.id.tvVipDays).visibility =
                            if (isUyLanguage) View.GONE else View.VISIBLE
                        findViewById<SadaTextView>(R.id.tvDescName).text = item.name
                        findViewById<TextView>(R.id.tvExchangeNum).text = item.points.toString()
                        // Enabled only when the gift is not yet exchanged and is affordable, e.g.
                        // 300 points against a balance of 250 gives a disabled button.
                        findViewById<SadaTextView>(R.id.tvExchange).isEnabled =
                            !item.isEx && item.points <= mMineGolds
                        findViewById<SadaTextView>(R.id.tvExchange).text =
                            context.getStringCompat(
                                if (item.isEx) R.string.already_exchange_txt else R.string.exchange_txt
                            )
                        // Position 0 and 1 get their own backgrounds; every later row shares the
                        // last one.
                        findViewById<ImageView>(R.id.ivVipBg).setImageResource(
                            when (position) {
                                0 -> R.drawable.bg_vip_exchange_first
                                1 -> R.drawable.bg_vip_exchange_second
                                else -> R.drawable.bg_vip_exchange_last
                            }
                        )
                        // Nothing is exchanged until the user confirms in the dialog; the lambda
                        // passed to doExchangeVip then refreshes user info and page data and shows
                        // the success dialog.
                        findViewById<SadaTextView>(R.id.tvExchange).singleClick {
                            val dialog =
                                GoldExchangeConfirmDialog.newInstance(item.days, item.points)
                            dialog.onConfirmExchangeEvent = {
                                mViewModel.doExchangeVip(item.days) {
                                    //刷新用户数据
                                    LiveEventBus.get("user_info_update", Boolean::class.java).post(true)
                                    //刷新页面数据
                                    mViewModel.refreshExChangePage()
                                    //兑换成功对话框
                                    val successDialog = GoldExchangeSuccessDialog.newInstance(item.days)
                                    successDialog.show(supportFragmentManager, "")
                                }
                            }
                            dialog.show(supportFragmentManager, "")
                        }
                        //item边距
                        val lp = layoutParams as ViewGroup.MarginLayoutParams
                        // The list is reverse-laid-out (see below), so position 0 sits at the
                        // right edge and the last item at the left; each outer edge gets 20dp and
                        // each inner side 9dp, an 18dp gap between neighbours.
                        lp.rightMargin = (if (position == 0) 20f.dpToPx()
                        else 9f.dpToPx()).toInt()
                        lp.leftMargin = (if (position == itemCount - 1) 20f.dpToPx()
                        else 9f.dpToPx()).toInt()
                        layoutParams = lp
                    }
                }
            }
        // reverseLayout is true, so items run from right to left, starting with the first gift on
        // the right.
        findViewById<RecyclerView>(R.id.rvGift).layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, true)
        findViewById<RecyclerView>(R.id.rvGift).adapter = mGiftAdapter

        //记录
        mRecordAdapter =
            object : BaseQuickAdapter<GoldRecordInfo, BaseViewHolder>(R.layout.item_points_record) {
                override fun convert(holder: BaseViewHolder, item: GoldRecordInfo) {
                    val position = holder.layoutPosition + headerLayoutCount
                    holder.itemView.run {
                        // The month label shows only when the record carries a month, so it acts
                        // as a group header above that record.
                        findViewById<SadaTextView>(R.id.tvMonth).visibility =
                            if (item.month.isNullOrEmpty()) View.GONE else View.VISIBLE
                        findViewById<SadaTextView>(R.id.tvMonth).text = item.month
                        findViewById<SadaTextView>(R.id.tvName).text = item.describe
                        findViewById<SadaTextView>(R.id.tvTime).text = item.createTime
                        // change == 2 marks a deduction; the selected state lets the layout style
                        // deductions differently.
                        findViewById<SadaTextView>(R.id.tvPoints).isSelected = item.change == 2
                        // Deductions use minus_some_gold, or some_gold with the separate tvMinusUy
                        // view when isUy() is true; any other change value uses add_some_gold.
                        // item.num is formatted into the chosen string.
                        findViewById<SadaTextView>(R.id.tvPoints).text = String.format(
                            getStringCompat(
                                id = if (item.change == 2) {
                                    if (isUy()) R.string.some_gold else R.string.minus_some_gold
                                } else R.string.add_some_gold
                            ),
                            item.num
                        )
                        findViewById<TextView>(R.id.tvMinusUy).visibility =
                            if (item.change == 2 && isUy()) View.VISIBLE else View.GONE
                        // The row at itemCount - 1 hides its divider and shows the closing tip
                        // instead; every other row does the reverse.
                        findViewById<View>(R.id.vLine).visibility =
                            if (position == itemCount - 1) View.GONE else View.VISIBLE
                        findViewById<SadaTextView>(R.id.tvLastTip).visibility =
                            if (position == itemCount - 1) View.VISIBLE else View.GONE
                    }

                }
            }
        findViewById<RecyclerView>(R.id.rvRecord).adapter = mRecordAdapter
    }

    override fun initListener() {
        findViewById<ImageView>(R.id.ivBack).singleClick {
            finish()
        }
        //帮助中心
        findViewById<ImageView>(R.id.ivHelpCenter).singleClick {
            HelpCenterActivity.startActivity(this)
        }
        //气泡
        findViewById<ImageView>(R.id.ivPointsProblem).singleClick {
            // The icon's screen coordinates place the tip window 4dp below its bottom edge,
            // starting from its left edge.
            val location = IntArray(2)
            it.getLocationOnScreen(location)
            val y = location[1] + it.height + 4f.dpToPx().toInt()
            val x = location[0]
            showTipWindow(it, x, y)
        }
    }

    override fun initData() {
        // Also re-run by pageStateErrorRetryAction after a failed load.
        mViewModel.getExchangePageData()
    }

    override fun initObserver() {
        mViewModel.taskExchangePageData.observe(this) {
            // Set before setList so the rebound gift rows compare costs against the new balance.
            mMineGolds = it.points
            findViewById<TextView>(R.id.tvMinePoints).text = it.points.toString()
            // The gift row is hidden when there is nothing to exchange.
            findViewById<RecyclerView>(R.id.rvGift).visibility =
                if (it.exList.isEmpty()) View.GONE else View.VISIBLE
            //礼品
            mGiftAdapter.setList(it.exList)
            //记录
            mRecordAdapter.setList(it.pointsDetail)
        }
    }

    override fun providePageStateContainer(): View {
        // The scroller holding both lists is the view handed to the base class for page-state
        // display.
        return findViewById<ConsecutiveScrollerLayout>(R.id.cslContainer)
    }

    override fun pageStateErrorRetryAction() {
        initData()
    }

    /**
     * Builds the tip popup, measures it to know its width before showing, and shifts it left so
     * its pointer triangle lands under the tapped icon.
     */
    private fun showTipWindow(anchorView: View, downX: Int, downY: Int) {
        val tipContentLayout =
            LayoutInflater.from(this).inflate(R.layout.popwindow_gold_record_tip, null)
        val tipWindow = PopupWindow(tipContentLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // The popup reacts to touches outside it, and the transparent background leaves only the
        // inflated layout visible.
        tipWindow.isOutsideTouchable = true
        tipWindow.setBackgroundDrawable(ColorDrawable(Color.parseColor("#00000000")))
        // Unspecified specs give the layout's natural size, needed because the window is not yet
        // shown.
        tipContentLayout.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        LogHelper.d(
            "tipWindow",
            "window width=${tipContentLayout.measuredWidth}, height=${tipContentLayout.measuredHeight}"
        )
        // The close icon inside the tip is another way to dismiss it.
        tipContentLayout.findViewById<ImageView>(R.id.ivWindowClose).setOnClickListener {
            tipWindow.dismiss()
        }
        // Places the window so a point 40dp from its right edge falls at downX; e.g. width 300px,
        // 40dp as 120px, downX 500 gives 500 - 180 = 320.
        val recalculateX = downX - (tipContentLayout.measuredWidth - 40f.dpToPx().toInt())

        //三角位置由marginStart决定
        tipContentLayout.findViewById<View>(R.id.ivTriangle).apply {
            val lp = layoutParams as ViewGroup.MarginLayoutParams
            // In that example the triangle's start margin is 180, so it sits at 320 + 180 = 500,
            // under the icon; when recalculateX is not positive, the margin falls back to downX,
            // the icon's screen x.
            lp.marginStart = if (recalculateX > 0)
                (tipContentLayout.measuredWidth - 40f.dpToPx().toInt()) else downX
            layoutParams = lp
        }

        // Gravity 0 is no gravity, so x and y act as absolute screen offsets.
        tipWindow.showAtLocation(anchorView, 0, recalculateX, downY)
    }

    companion object {
        /**
         * A null context is ignored, so no activity is started.
         */
        fun startActivity(context: Context?) {
            context?.run {
                startActivity(Intent(context, ExchangeGiftAndDetailActivity::class.java))
            }
        }
    }
}
