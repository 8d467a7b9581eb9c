/*
 * Shows a help center with a horizontal strip of help categories and a vertical list of help
 * entries, where tapping an entry opens its url in WebActivity. The view model publishes
 * categories through allDataList and entries through helpList, and the activity observes both and
 * feeds them into two adapters. The selected category index mCurTitlePoi is shared by the strip's
 * click handler, the category observer and changeTitleItemChoose, which asks the view model for
 * that category's entries. An optional intent extra chooses which category starts selected.
 */
package com.example.sadas.ui.feedback

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.example.sadas.R
import com.example.sadas.SadaApplication
import com.example.sadas.api.domain.HelpItemData
import com.example.sadas.api.domain.HelpTitleData
import com.example.sadas.base.BaseVmActivity
import com.example.sadas.ext.getScreenWidth
import com.example.sadas.ext.requestWeChatCustomerService
import com.example.sadas.ext.singleClick
import com.example.sadas.ui.web.WebActivity
import com.example.sadas.utils.dpToPx
import com.example.sadas.utils.getSpValue
import kotlinx.android.synthetic.main.activity_help_center.*
import kotlinx.android.synthetic.main.item_help.view.*
import kotlinx.android.synthetic.main.item_problem_type_title.view.*

class HelpCenterActivity : BaseVmActivity<HelpCenterViewModel>() {

    private lateinit var mTitleAdapter: BaseQuickAdapter<HelpTitleData, BaseViewHolder>
    private lateinit var mHelpAdapter: BaseQuickAdapter<HelpItemData, BaseViewHolder>
    // Index of the selected category in the title adapter; it starts at 0, so the first category
    // is selected unless the intent id matches another one.
    var mCurTitlePoi: Int = 0

    override fun layoutRes() = R.layout.activity_help_center

    override fun initView() {
        //初始化黑色状态栏
        changeStatusBarDarkMode(true)

        // Stays -1 when the extra is absent or startActivity was called without a jumpType, which
        // means no preset category.
        mDefaultId = intent.getIntExtra(POSITION_TYPE_ID, -1)
        // The third argument turns on reverse layout, so the categories are laid out starting from
        // the end of the strip.
        rvHelpTitle.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, true)
        mTitleAdapter = object : BaseQuickAdapter<HelpTitleData, BaseViewHolder>(R.layout.item_problem_type_title, ArrayList()) {
            override fun convert(holder: BaseViewHolder, item: HelpTitleData) {
                val adapterPoi = holder.layoutPosition + headerLayoutCount
                holder.itemView.apply {
                    tvName.isSelected = adapterPoi == mCurTitlePoi
                    vLine.visibility = if (adapterPoi != mCurTitlePoi) View.INVISIBLE else View.VISIBLE
                    tvName.text = item.name
                    tvName.paint.isFakeBoldText = adapterPoi == mCurTitlePoi
                    singleClick {
                        // The old row is refreshed before the index changes and the new row after
                        // it, so both rows redraw their selected or unselected styles.
                        notifyItemChanged(mCurTitlePoi)
                        mCurTitlePoi = adapterPoi
                        changeTitleItemChoose(item.id)
                        notifyItemChanged(mCurTitlePoi)
                        (rvHelpTitle.layoutManager as LinearLayoutManager).run {
                            // The offset centres the tapped row; for example, a 1080 px screen and
                            // a 200 px row give (1080 - 200) / 2 = 440.
                            scrollToPositionWithOffset(mCurTitlePoi, (getScreenWidth(context) - this@apply.width) / 2)
                        }
                    }
                }
            }
        }
        rvHelpTitle.adapter = mTitleAdapter

        mHelpAdapter = object : BaseQuickAdapter<HelpItemData, BaseViewHolder>(R.layout.item_help, ArrayList()) {
            override fun convert(holder: BaseViewHolder, item: HelpItemData) {
                val pos = holder.layoutPosition + headerLayoutCount
                holder.itemView.apply {
                    tvHelpTitle.text = item.name
                    singleClick { WebActivity.startActivity(this@HelpCenterActivity, item.url, "") }
                    //首个Item上方有间距
                    layoutParams = (layoutParams as ViewGroup.MarginLayoutParams).apply {
                        // A recycled view may be reused at any position, so the margin is always
                        // set: 20dp for the first row and 0 for every other row.
                        topMargin = (if (pos == 0) 20f else 0f).dpToPx().toInt()
                    }
                }
            }
        }
        rvHelpList.adapter = mHelpAdapter
    }

    override fun initData() {
        mViewModel.getHelpCenterData()
    }

    override fun initListener() {
        ivBack.singleClick { onBackPressed() }
        rlFeedback.singleClick { ProblemFeedbackActivity.startActivity(this) }
        rlService.singleClick { requestWeChatCustomerService(SadaApplication.wxApi) }
    }

    override fun initObserver() {
        mViewModel.helpList.observe(this) { mHelpAdapter.setList(it) }
        mViewModel.allDataList.observe(this) {
            // A null or empty result only hides the strip and leaves the entry list as it was.
            if (it.isNullOrEmpty()) {
                rvHelpTitle?.visibility = View.GONE
            } else {
                rvHelpTitle?.visibility = View.VISIBLE
                mTitleAdapter.setList(it)

                //多入口跳转判断
                if (mDefaultId != -1) {
                    // The labelled run lets the loop stop at the first matching id; if no id
                    // matches, mCurTitlePoi keeps its previous value.
                    run findDefaultTitle@{
                        it.forEachIndexed { index, data ->
                            if (data.id == mDefaultId) {
                                mCurTitlePoi = index
                                return@findDefaultTitle
                            }
                        }
                    }
                }

                // This assumes mCurTitlePoi is within the new list's range; the entries then
                // arrive through the helpList observer.
                changeTitleItemChoose(it[mCurTitlePoi].id)
            }
        }
    }

    override fun viewModelClass() = HelpCenterViewModel::class.java

    override fun needInjectLoadingView() = true

    // Loading and error states are shown over the entry list, and a retry reloads the category
    // data.
    override fun providePageStateContainer() = rvHelpList

    override fun pageStateErrorRetryAction() = initData()

    private var mDefaultId = -1

    override fun onResume() {
        super.onResume()
        // This runs on every resume, so the red dot reflects the stored unread flag after the user
        // returns from the feedback page.
        vRedPoint.visibility =
            if (getSpValue("feedback_reply_unread_key", false)) View.VISIBLE else View.GONE
    }

    /**
     * 切换标题选择项
     */
    private fun changeTitleItemChoose(helpTypeId:Int = -1) {
        // An id of -1 is treated as no id, and the entries are then taken from the cached category
        // at mCurTitlePoi.
        if (helpTypeId != -1) {
            mViewModel.getHelpListById(helpTypeId)
        } else {
            mHelpAdapter.setList(mViewModel.allDataList.value?.get(mCurTitlePoi)?.problems)
        }
    }

    companion object {
        private const val POSITION_TYPE_ID = "POSITION_TYPE_ID"

        /**
         * @param jumpType 跳转到对应位置
         */
        fun startActivity(context: Context?, jumpType:Int = -1) {
            // A null context makes this call do nothing.
            if (context != null) {
                val intent = Intent(context, HelpCenterActivity::class.java)
                intent.putExtra(POSITION_TYPE_ID, jumpType)
                context.startActivity(intent)
            }
        }
    }
}
