/*
 * Shows the user profile tab: login-dependent header, VIP state and package list, a rank entry,
 * feature shortcuts and an optional recommendation grid. initView builds the recommendation
 * adapter and applies the first login-dependent state, and initListener wires the clicks. initData
 * starts the view-model fetches, and initObserver binds their LiveData results and app-wide
 * LiveEventBus events back into the views. Two headers cross-fade as the content scrolls, and
 * several header taps change meaning depending on which header is more visible. Every path that
 * leads to buying VIP goes through llNotVipInfoContainer's click handler, reached by performClick
 * from other views.
 */
package com.example.sadas.ui.user

import android.app.Activity
import android.content.Intent
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.GestureDetectorCompat
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.example.sadas.R
import com.example.sadas.SadaActivityManager
import com.example.sadas.a_audio_book.dialog.ChooseTimeOffDialogFragment
import com.example.sadas.a_audio_book.play.PlayManager
import com.example.sadas.a_audio_book.ui.PlayActivity
import com.example.sadas.base.BaseVmActivity
import com.example.sadas.base.BaseVmFragment
import com.example.sadas.brvah.adapter.RecommendListAdapter
import com.example.sadas.brvah.decoration.StaggeredItemAverageSpaceDecoration
import com.example.sadas.brvah.provider.MediaStaggeredProvider
import com.example.sadas.dialog.CustomTimeOffDialogFragment
import com.example.sadas.entity.VipPackageInfo
import com.example.sadas.ext.getStringCompat
import com.example.sadas.ext.getVipPackageType
import com.example.sadas.ext.payFor
import com.example.sadas.ext.setLoadMoreStatus
import com.example.sadas.ext.singleClick
import com.example.sadas.report_data.ReportDataHelper
import com.example.sadas.report_data.entity.ClickReportData
import com.example.sadas.report_data.entity.PageLeaveReportData
import com.example.sadas.store.enableShortVideoModule
import com.example.sadas.store.isLogin
import com.example.sadas.store.isUy
import com.example.sadas.ui.feedback.HelpCenterActivity
import com.example.sadas.ui.login.QuickLoginActivity
import com.example.sadas.ui.message_center.MessageCenterActivity
import com.example.sadas.ui.modify_nickname.ModifyNicknameActivity
import com.example.sadas.ui.pay_record.PayRecordActivity
import com.example.sadas.ui.rank.RankActivity
import com.example.sadas.ui.setting.SettingActivity
import com.example.sadas.ui.splash.SplashActivity
import com.example.sadas.utils.ImageOptions
import com.example.sadas.utils.ImageSelectHelper
import com.example.sadas.utils.UnreadMessageHelper
import com.example.sadas.utils.dpToPx
import com.example.sadas.utils.getSpValue
import com.example.sadas.utils.loadImage
import com.example.sadas.utils.putSpValue
import com.example.sadas.view.SadaTextView
import com.example.sadas.vip.VipActivity
import com.jeremyliao.liveeventbus.LiveEventBus
import kotlinx.android.synthetic.main.fragment_user.*

class UserFragment : BaseVmFragment<UserViewModel>() {

    companion object {
        /**
         * Sent as the page id to PlayActivity, VipActivity and every ReportDataHelper page and
         * leave event from this screen.
         */
        private const val PAGE_ID = "myPage"

        fun newInstance(): UserFragment = UserFragment()
    }

    // Assigned in initView. The recommendation observers in initObserver use it, so initView must
    // run before those observers fire.
    private lateinit var adapter: RecommendListAdapter
    // Assigned in initObserver just before the observers that use it, so it is only valid after
    // initObserver has run.
    private lateinit var vipPackageAdapter: BaseQuickAdapter<VipPackageInfo, BaseViewHolder>

    // Its selectPicImagePath is observed in initObserver, and each chosen path is passed to
    // fetchModifyHeadPic.
    private val imageSelectHelper = ImageSelectHelper(null, this)

    // Alpha threshold used to decide whether a header counts as shown; it is compared with > or <=
    // against titleUserNormal and titleUserScroll.
    private val mAlpha = 0.3f

    // Reads shared preferences on every access, so each check sees the current stored flag and not
    // a cached one.
    private val teenagersModelIsOpen: Boolean
        get() = getSpValue("teenagers_model_is_open", false)

    // Works with providePageStateContainer; onPageLoadSuccess and pageStateErrorRetryAction are
    // the hooks for the container returned there.
    override fun needInjectLoadingView(): Boolean {
        return true
    }

    override fun providePageStateContainer(): View {
        return flLoadPageStateContainer
    }

    override fun layoutRes(): Int = R.layout.fragment_user

    override fun viewModelClass(): Class<UserViewModel> = UserViewModel::class.java

    override fun initView() {
        // When the teenagers-model flag is set, the whole VIP package row is removed from layout.
        llVipPackageContainer.visibility = if (!teenagersModelIsOpen) View.VISIBLE else View.GONE
        // The label always offers the other language, based on the current isUy() value.
        tvSwitchLanguageToText.text = if (isUy()) "切换为汉语" else "\u0626\u06c7\u064a\u063a\u06c7\u0631\u062a\u0649\u0644\u0649\u06af\u06d5 \u0626\u0627\u0644\u0645\u0627\u0634\u062a\u06c7\u0631\u06c7\u0634"
        // 等待布局完成后，根据titleUserNormal的高度调整ivVipUserBg的上边距
        titleUserNormal.post {
            ivVipUserBg.layoutParams = (ivVipUserBg.layoutParams as ConstraintLayout.LayoutParams).apply {
                topMargin = titleUserNormal.height + 20f.dpToPx().toInt()
            }
        }

        // The recommendation title, its page-state container and its list are shown only when
        // enableShortVideoModule is on and the teenagers-model flag is off. All three use the same
        // condition.
        tvGuessYouLikeText.visibility = if (enableShortVideoModule && !teenagersModelIsOpen) View.VISIBLE else View.GONE
        flLoadPageStateContainer.visibility = if (enableShortVideoModule && !teenagersModelIsOpen) View.VISIBLE else View.GONE
        rvGuessYouLikeList.visibility = if (enableShortVideoModule && !teenagersModelIsOpen) View.VISIBLE else View.GONE
        // Applies the logged-in or logged-out header state before any user info arrives; when
        // logged in this also calls initData.
        setupUserUI(isLogin())
        // Only one provider is registered. A tapped item opens PlayActivity with its media id and
        // a source label built as instanceName_position, e.g. instanceName "guess" at position 3
        // gives "guess_3".
        adapter = RecommendListAdapter(
            arrayListOf(
                MediaStaggeredProvider({ mediaInfo, templateReportData ->
                    PlayActivity.startActivity(
                        context,
                        mediaInfo.id,
                        null,
                        PAGE_ID,
                        templateReportData.instanceName + "_" + templateReportData.position,
                        mediaInfo.id
                    )
                }, pageId = PAGE_ID, radius = 14f)
            )
        ).apply {
            setOnLoadMoreListener {
                // Fetched items come back through recommendMorePageData and are appended in
                // initObserver, and loadMoreStatus updates the adapter's load-more footer.
                mViewModel.fetchMorePageRecommendDataList()
            }
        }

        rvGuessYouLikeList.adapter = adapter
        rvGuessYouLikeList.addItemDecoration(StaggeredItemAverageSpaceDecoration())
    }

    override fun initListener() {
        // Clickability is computed once here from the alpha at setup time. The scroll listener
        // below changes alpha but does not update these flags.
        ivSwitchLanguage.isClickable = titleUserNormal.alpha > mAlpha
        tvSwitchLanguageToText.isClickable = titleUserNormal.alpha > mAlpha
        ivSwitchLanguage.singleClick { tvSwitchLanguageToText.performClick() }
        tvSwitchLanguageToText.singleClick {
            // Stores the opposite of the current isUy() value, then finishes the host activity,
            // removes it from SadaActivityManager and restarts from SplashActivity. Unlike
            // handleLanguageSwitch, this path adds no isReportEventLaSwitching extra.
            putSpValue("user_language_key", if (isUy()) "zh" else "uy")
            (context as? Activity)?.finish()
            SadaActivityManager.removeActivity(context as? FragmentActivity)
            startActivity(Intent(context, SplashActivity::class.java))
        }
        // Same switch as the text label, but the splash intent carries isReportEventLaSwitching =
        // true. The scrolled-header views call it.
        val handleLanguageSwitch = {
            putSpValue("user_language_key", if (isUy()) "zh" else "uy")
            (context as? Activity)?.finish()
            SadaActivityManager.removeActivity(context as? FragmentActivity)
            startActivity(
                Intent(
                    context,
                    SplashActivity::class.java
                ).putExtra("isReportEventLaSwitching", true)
            )
        }
        ivScrollUserHeadPic.singleClick {
            // While the scrolled header is faded to 0.3 or less, tapping its avatar switches
            // language; otherwise the tap opens the picture picker, or the login screen when
            // logged out.
            if (titleUserScroll.alpha <= mAlpha) {
                handleLanguageSwitch()
            } else {
                if (isLogin()) {
                    imageSelectHelper.doLaunchChoosePic()
                } else {
                    QuickLoginActivity.startActivity(context)
                }
            }
        }
        ivUserHeadPic.singleClick {
            if (isLogin()) {
                imageSelectHelper.doLaunchChoosePic()
            } else {
                QuickLoginActivity.startActivity(context)
            }
        }

        ivScrollSwitchLanguage.singleClick {
            // Acts only while the scrolled header is more than 0.3 opaque.
            if (titleUserScroll.alpha > mAlpha)
                handleLanguageSwitch()
        }
        tvScrollUserName.singleClick {
            // The same alpha rule as the scrolled avatar: at 0.3 or below the tap switches
            // language, otherwise it opens nickname editing with the current name.
            if (titleUserScroll.alpha <= mAlpha) {
                handleLanguageSwitch()
            } else {
                // Passes tvUserName's text, which the userInfo observer keeps in step with
                // tvScrollUserName.
                ModifyNicknameActivity.startActivity(context, tvUserName.text.toString())
            }
        }
        tvUserName.singleClick {
            ModifyNicknameActivity.startActivity(context, tvUserName.text.toString())
        }
        arrayOf(ivNormalMsg, ivScrollMsg).forEach {
            it.singleClick {
                MessageCenterActivity.startActivity(context)
            }
        }

        // Scroll distance is taken as a fraction of the gap between the function row and the
        // bottom of the normal title. E.g. top 600 px and title height 100 px give 500; scrollY
        // 250 gives 0.5, so both headers sit at 0.5 alpha. The fraction is not clamped and passes
        // 1 once scrollY exceeds the gap.
        cslUserInfoContainer.setOnVerticalScrollChangeListener { _, scrollY, _, _ ->
            val percent = scrollY / (llUserFuncContainer.top - titleUserNormal.height).toFloat()
            titleUserNormal.alpha = 1 - percent
            titleUserScroll.alpha = percent
        }
        arrayOf(ivScrollSetting, ivNormalSetting).forEach {
            it.singleClick {
                SettingActivity.startActivity(context)
            }
        }
        llUserTopRankContainer.singleClick {
            // A click event is reported before navigating; the help and pay-record entries below
            // follow the same pattern.
            ReportDataHelper.reportEvent("eventClick", ClickReportData("用户排行榜"))
            RankActivity.startActivity(context)
        }

        llNotVipInfoContainer.singleClick {
            // With the short-video module off, the fragment does not open VipActivity; it posts
            // true on switch_to_vip_tab for whoever listens to that key.
            if (!enableShortVideoModule) {
                LiveEventBus.get("switch_to_vip_tab", Boolean::class.java).post(true)
            } else {
                VipActivity.startActivity(context, -1, PAGE_ID, null, null, "self", "0", "1")
            }
        }

        llVipInvalidDate.singleClick {
            // Delegates to the non-VIP container, so the expiry row and the more-packages row
            // share its branching.
            llNotVipInfoContainer.performClick()
        }
        llMoreVipPackage.singleClick {
            llNotVipInfoContainer.performClick()
        }
        llUserCustomerServiceContainer.singleClick {
            ReportDataHelper.reportEvent("eventClick", ClickReportData("我的帮助与反馈"))
            HelpCenterActivity.startActivity(context)
        }
        llUserPayContainer.singleClick {
            ReportDataHelper.reportEvent("eventClick", ClickReportData("消费记录"))
            PayRecordActivity.startActivity(context)
        }
        llUserTimingContainer.singleClick {
            // Preset durations stop playback with custom = false. Choosing the custom option
            // instead opens the second dialog, whose choice uses custom = true.
            val chooseTimeOffDialog = ChooseTimeOffDialogFragment.newInstance().apply {
                setOnCustomTimeOffClickListener {
                    showCustomTimeOffDialog()
                }
                setOnChooseTimeToOff { stopPlayManager(it, false) }
            }
            chooseTimeOffDialog.show(childFragmentManager)
        }
    }

    private fun showCustomTimeOffDialog() {
        // Inside apply, this is the dialog, so the fragment's childFragmentManager is named
        // explicitly for show().
        CustomTimeOffDialogFragment.newInstance().apply {
            setOnChooseTimeToOff { stopPlayManager(it, true) }
            show(this@UserFragment.childFragmentManager)
        }
    }

    private fun stopPlayManager(minute: Int, custom: Boolean) {
        // The minute value and the custom flag are passed unchanged to PlayManager.
        PlayManager.stopByTimedOff(minute, custom)
    }

    override fun initData() {
        // User info is fetched only when logged in, and recommendations only when the module is
        // enabled. The VIP packages and the rank flag are always requested.
        if (isLogin()) {
            mViewModel.fetchUserInfo()
        }
        if (enableShortVideoModule) {
            mViewModel.fetchFirstPageRecommendDataList()
        }
        mViewModel.fetchSadaVipPackageInfo()
        mViewModel.fetchNeedShowTopRank()
    }

    override fun initObserver() {
        UnreadMessageHelper.haveUnreadMessage.observe(this) {
            // Each flag is nullable, so == true counts null as false. The dot shows when any of
            // the four is true.
            val haveUnreadMessage =
                (it.system == true) or (it.subscribe == true) or (it.recommend == true) or (it.interact == true)
            arrayOf(viewNormalUnreadDot, viewScrollUnreadDot).forEach { view ->
                view.isVisible =
                    haveUnreadMessage
            }
        }

        UnreadMessageHelper.haveFeedbackUnreadMessage.observe(this) {
            vFeedbackPoint.isVisible = it
        }

        // Each image path the helper publishes triggers an upload through the view model.
        imageSelectHelper.selectPicImagePath.observe(this) {
            mViewModel.fetchModifyHeadPic(it)
        }
        LiveEventBus.get("user_login_state_changed", Boolean::class.java).observe(this) {
            // A login or logout event reruns setupUserUI; when the new state is logged in, that
            // also refetches through initData.
            setupUserUI(it)
        }
        arrayOf(
            "bind_wechat_success",
            "user_info_update"
        ).forEach { action ->
            LiveEventBus.get(action, Boolean::class.java).observe(this) {
                // Both event keys simply trigger a fresh user-info fetch.
                mViewModel.fetchUserInfo()
            }
        }
        LiveEventBus.get("sada_pay_success", String::class.java).observe(this) {
            // Only payments whose payFor() result is "1" refetch user info; other payment kinds
            // are ignored here.
            if (it.payFor() == "1")
                mViewModel.fetchUserInfo()
        }
        mViewModel.needShowTopRank.observe(this) {
            // With the rank entry shown, horizontal padding is 10 dp on each side, and 40 dp when
            // it is hidden.
            llUserFuncContainer.setPadding(
                (if (it) 10f else 40f).dpToPx().toInt(),
                llUserFuncContainer.paddingTop,
                (if (!it) 40f else 10f).dpToPx().toInt(),
                llUserFuncContainer.paddingBottom
            )
            arrayOf(llUserTopRankContainer, spaceTopRank).forEach { view ->
                view.isVisible = it
            }
        }
        mViewModel.userInfo.observe(this) {
            // Drops results that arrive while logged out, so the logged-out state that setupUserUI
            // applied stays in place.
            if (!isLogin()) {
                return@observe
            }

            // Members get the VIP backgrounds and the visible VIP image; everyone else gets the
            // plain ones.
            val userInfoBackground = if (it.isMember) {
                R.drawable.bg_vip_user_info
            } else {
                R.drawable.bg_user_info
            }
            val userInfoScrollBackground = if (it.isMember) {
                R.drawable.bg_vip_user_info_small
            } else {
                R.drawable.bg_user_info_small
            }
            ivUserInfoBg.setImageResource(
                userInfoBackground
            )
            titleUserScroll.setBackgroundResource(userInfoScrollBackground)
            ivVipUserBg.isInvisible = !it.isMember
            val options = ImageOptions().apply {
                circleCrop = true
                placeholder = R.drawable.ic_user_head_pic_default
            }
            // Both avatars use circle crop and show the default head picture as the placeholder.
            arrayOf(ivUserHeadPic, ivScrollUserHeadPic).forEach { headPicImageView ->
                headPicImageView.loadImage(it.headPicUrl, options = options)
            }
            tvUserName.text = it.nickname
            tvScrollUserName.text = it.nickname
            // Set only here, so the VIP state block appears after user info loads; setupUserUI
            // hides it on logout.
            llVipStateContainer.visibility = if (!teenagersModelIsOpen) View.VISIBLE else View.GONE
            llNotVipInfoContainer.visibility = if (!it.isMember) View.VISIBLE else View.GONE
            llVipInvalidDate.visibility = if (it.isMember) View.VISIBLE else View.GONE
            if (it.isMember) {
                // vip过期日期
                if (isUy()) {
                    // The isUy() branch shows the right-hand text and formats the expiry alone.
                    // The other branch hides it and prefixes "SADA". Both insert memberExpireTime
                    // into the same string resource.
                    tvVipInvalidDateRight.visibility = View.VISIBLE
                    tvVipInvalidDateLeft.text =
                        context.getStringCompat(R.string.sada_vip_invalid_date_text)
                            .format(it.memberExpireTime)
                } else {
                    tvVipInvalidDateRight.visibility = View.GONE
                    tvVipInvalidDateLeft.text =
                        "SADA" + context.getStringCompat(R.string.sada_vip_invalid_date_text)
                            .format(it.memberExpireTime)
                }
            }
        }
        rvVipPackage.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        vipPackageAdapter = object : BaseQuickAdapter<VipPackageInfo, BaseViewHolder>(
            R.layout.list_item_vip_package,
            mutableListOf()
        ) {
            override fun convert(holder: BaseViewHolder, item: VipPackageInfo) {
                with(holder.itemView) {
                    findViewById<TextView>(R.id.tvPrice).text = item.money
                    findViewById<SadaTextView>(R.id.tvVipPackageName).text = item.name
                    // A type of -1 hides the duration label; any other type shows the text from
                    // getVipPackageType.
                    findViewById<SadaTextView>(R.id.tvTime).visibility = if (item.type != -1) View.VISIBLE else View.GONE
                    findViewById<SadaTextView>(R.id.tvTime).text =
                        getVipPackageType(item.type, item.buyVipDayCount)
                    findViewById<ImageView>(R.id.ivDiscountInTime).visibility =
                        if (item.discountInTime) View.VISIBLE else View.GONE
                    val mask = findViewById<SadaTextView>(R.id.tvCornerMask)
                    // The per-day badge shows only when there is no time-limited discount,
                    // perDayMoney is non-empty and isEveryday is true. E.g. perDayMoney "0.5" with
                    // no discount shows the per-day label followed by ¥0.5.
                    mask.visibility = if (!item.discountInTime && item.perDayMoney.isNotEmpty() && item.isEveryday) View.VISIBLE else View.GONE
                    if (mask.isVisible) {
                        mask.text =
                            "${mask.context.getStringCompat(R.string.how_much_money_per_day_text)} ¥${item.perDayMoney}"
                    }
                }
            }
        }
        rvVipPackage.adapter = vipPackageAdapter
        vipPackageAdapter.setOnItemClickListener { _, _, position ->
            val vipPackageInfo = vipPackageAdapter.data[position]
            // Stops if the fragment has lost its context. Otherwise a logged-in user gets an order
            // created for the package id, and a logged-out user is sent to login.
            val activity = context ?: return@setOnItemClickListener
            if (isLogin()) {
                mViewModel.fetchCreateOrder(vipPackageInfo.id.toString(), "1", "self", false, "0", "1")
            } else {
                QuickLoginActivity.startActivity(activity)
            }

        }
        // Written by the scroll listener and read by the gesture detector. It stays false until
        // the first onScrolled callback.
        var isAtLastItem = false
        // 记录套餐列表是否已横向滑动到末尾
        rvVipPackage.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // canScrollHorizontally(1) is false once no further scroll toward the end is
                // possible.
                isAtLastItem = !recyclerView.canScrollHorizontally(1)
            }
        })
        rvVipPackage.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
            // 套餐列表已到末尾且继续横向拖动时，触发会员入口的点击
            private val gestureDetector: GestureDetectorCompat =
                GestureDetectorCompat(rvVipPackage.context, object : GestureDetector.SimpleOnGestureListener() {
                    override fun onScroll(
                        e1: MotionEvent?,
                        e2: MotionEvent,
                        distanceX: Float,
                        distanceY: Float
                    ): Boolean {
                        // distanceX is the previous x minus the current x, so a value above 30
                        // means the finger moved more than 30px toward -x, the way that scrolls
                        // toward the list's end, in one step. Every qualifying onScroll callback
                        // fires the click, not just the first.
                        if (isAtLastItem && distanceX > 30) {
                            llNotVipInfoContainer.performClick()
                        }
                        return false
                    }
                })

            // The detector only watches the touch stream. Returning false keeps the RecyclerView
            // handling its own drags and item clicks.
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                gestureDetector.onTouchEvent(e)
                return false
            }

            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) = Unit

            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) = Unit
        })
        mViewModel.sadaVipPackageInfo.observe(this) {
            // setList replaces all packages each time the view model emits.
            vipPackageAdapter.setList(it)
        }

        mViewModel.recommendFirstPageData.observe(this) {
            // The first page replaces the recommendation list, and later pages are appended with
            // addData.
            adapter.setList(it)
        }
        mViewModel.recommendMorePageData.observe(this) {
            adapter.addData(it)
        }

        mViewModel.loadMoreStatus.observe(this) {
            adapter.setLoadMoreStatus(it)
        }
    }

    override fun onPageLoadSuccess() {
        (flLoadPageStateContainer.parent as View).visibility = View.GONE
        flLoadPageStateContainer.visibility = View.GONE
    }

    override fun pageStateErrorRetryAction() {
        // Retry always reloads the first recommendation page, not the page that failed.
        mViewModel.fetchFirstPageRecommendDataList()
    }

    override fun onResume() {
        super.onResume()
        (context as? BaseVmActivity<*>)?.changeStatusBarDarkMode(true)
        UnreadMessageHelper.updateUnreadMessageState()
        ReportDataHelper.onPageStart(PAGE_ID)
    }

    override fun onPause() {
        super.onPause()
        ReportDataHelper.onPageEnd(PAGE_ID)
        // Ends page timing, then reports a leave event whose start and end times are both sent as
        // strings, the end being the current epoch millis.
        ReportDataHelper.reportEvent(
            "eventPageVisit",
            PageLeaveReportData(
                PAGE_ID,
                "我的",
                pageInTime.toString(),
                System.currentTimeMillis().toString(),
                "mainPage",
                "0",
                "0",
                "0"
            )
        )
    }

    /**
     * 更新用户信息相关的UI
     *
     * @param isLogin 用户登录状态
     */
    private fun setupUserUI(isLogin: Boolean) {
        if (isLogin) {
            // "--" fills the names until the userInfo observer supplies the nickname.
            tvUserName.text = "--"
            tvScrollUserName.text = "--"
            // Fetches user info and the rest of initData's requests for the new logged-in state.
            initData()
        } else {
            // Clears every member-specific visual back to the defaults that the userInfo observer
            // would use for a non-member.
            ivUserInfoBg.setImageResource(R.drawable.bg_user_info)
            titleUserScroll.setBackgroundResource(R.drawable.bg_user_info_small)
            ivVipUserBg.isInvisible = true
            ivUserHeadPic.setImageResource(R.drawable.ic_user_head_pic_default)
            ivScrollUserHeadPic.setImageResource(R.drawable.ic_user_head_pic_default)
            llVipStateContainer.visibility = View.GONE
            tvUserName.text = getString(R.string.not_login_text)
            tvScrollUserName.text = getString(R.string.not_login_text)
        }
    }
}
