/*
 * Shows the points task page: a sign-in strip, the user's point totals, and listen, watch, read,
 * share and ad-watch tasks, each of which opens another screen or flow. initData asks the view
 * model for page data, and the taskWelfarePageData observer redraws every section from it. If
 * today is not signed, the observer also starts a sign-in, and the signResult observer then shows
 * a dialog and requests the data again. Share completion spans leaving and returning: startShare
 * records a flag and a time, and onResume checks them. onResume also refreshes the data and
 * login-dependent views, and onPause reports the visit using the launch extras.
 */
package com.example.sadas.ui.task

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Space
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.donkingliang.consecutivescroller.ConsecutiveScrollerLayout
import com.example.sadas.R
import com.example.sadas.SadaApplication
import com.example.sadas.a_audio_book.ui.PlayActivity
import com.example.sadas.a_novel.ui.ReadActivity
import com.example.sadas.a_short_video.ui.ShortVideoDetailActivity
import com.example.sadas.a_ttadv.request.TTAdManagerHolder
import com.example.sadas.a_ttadv.request.loadRewardAd
import com.example.sadas.api.domain.TaskNodeInfo
import com.example.sadas.base.BaseVmActivity
import com.example.sadas.dialog.OpenNotificationNoticeDialogFragment
import com.example.sadas.dialog.PrivacyPolicyAgreeDialogFragment
import com.example.sadas.dialog.ShareDialogFragment
import com.example.sadas.ext.areNotificationsEnabled
import com.example.sadas.ext.getStringCompat
import com.example.sadas.ext.shareAppWeb
import com.example.sadas.ext.showToast
import com.example.sadas.ext.singleClick
import com.example.sadas.report_data.ReportDataHelper
import com.example.sadas.report_data.entity.PageLeaveReportData
import com.example.sadas.store.advIsStartSuccess
import com.example.sadas.store.isLogin
import com.example.sadas.ui.login.QuickLoginActivity
import com.example.sadas.ui.task.dialog.TaskCompleteDialog
import com.example.sadas.ui.task.dialog.TaskSignSuccessDialog
import com.example.sadas.ui.task.view.CustomTaskProgressView
import com.example.sadas.ui.web.WebActivity
import com.example.sadas.utils.ToastUtils
import com.example.sadas.utils.getSpValue
import com.example.sadas.view.ReverseGridLayoutManager
import com.example.sadas.view.SadaTextView
import com.suke.widget.SwitchButton
import kotlinx.coroutines.launch

/*
* 积分任务页面
*/
class TaskWelfareActivity : BaseVmActivity<TaskWelfareViewModel>() {
    /**
     * Created in initView and filled by the page-data observer through setList, so initView has to
     * run before the first data arrives.
     */
    private lateinit var mSignAdapter: BaseQuickAdapter<TaskNodeInfo, BaseViewHolder>
    // 用于标记是否点击过分享操作
    private var isShareClick = false
    // 点击分享的开始时间
    private var startShareTime = 0L
    /**
     * Makes the first onResume skip initData; every later resume requests fresh page data.
     */
    private var isFirst = true

    /**
     * Holds the page id used in reports and navigation, plus the extra keys that startActivity
     * writes and onPause reads back.
     */
    companion object {
        /*
        * 页面id
        * */
        const val PAGE_ID = "raskPage"
        /*
        * 是否需要滚动到底部
        * */
        private const val NEED_SCROLL_BOTTOM = "need_scroll_bottom"
        /*
        * 来源页面id
        * */
        private const val FROM_PAGE_ID_KEY = "from_page_id_key"
        /*
        * 来源事件id
        * */
        private const val FROM_EVENT_ID_KEY = "from_event_id_key"
        /*
        * 来源音频id
        * */
        private const val FROM_AUDIO_ID_KEY = "from_audio_id_key"
        /*
        * 来源视频id
        * */
        private const val FROM_VIDEO_ID_KEY = "from_video_id_key"
        /**
         * Does nothing when context is null. Null ids are still put as extras and come back as
         * null, which onPause turns into "0".
         */
        fun startActivity(
            context: Context?,
            needScrollBottom: Boolean = false,
            fromPageId: String? = null,
            fromEventId: String? = null,
            fromAudioId: String? = null,
            fromVideoId: String? = null,
        ) {
            context?.let {
                val intent = Intent(it, TaskWelfareActivity::class.java)
                intent.putExtra(NEED_SCROLL_BOTTOM, needScrollBottom)
                intent.putExtra(FROM_PAGE_ID_KEY, fromPageId)
                intent.putExtra(FROM_EVENT_ID_KEY, fromEventId)
                intent.putExtra(FROM_AUDIO_ID_KEY, fromAudioId)
                intent.putExtra(FROM_VIDEO_ID_KEY, fromVideoId)
                it.startActivity(intent)
            }
        }
        /**
         * Points the caller's own intent at this activity and starts it, keeping any extras
         * already on it; nothing happens for a null context.
         */
        fun startActivity(
            context: Context?,
            intent: Intent
        ) {
            context?.let {
                intent.setClassName(context, TaskWelfareActivity::class.java.name)
                it.startActivity(intent)
            }
        }
    }

    override fun layoutRes() = R.layout.activity_task_welfare

    /*
    * 当前的视图状态是否需要进行页面状态管理
    * */
    override fun needInjectLoadingView(): Boolean {
        return true
    }

    /**
     * Tells the base class which view model type to create for mViewModel.
     */
    override fun viewModelClass(): Class<TaskWelfareViewModel> {
        return TaskWelfareViewModel::class.java
    }

    override fun initView() {
        // 切换状态栏颜色
        changeStatusBarDarkMode(true)
        val rvSign = findViewById<RecyclerView>(R.id.rvSign)
        // Uses four columns. Together with the lookup below, seven sign nodes lay out as six
        // single cells plus a last cell two columns wide, which fills two rows of four.
        val gridLayoutManager = ReverseGridLayoutManager(this, 4)
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // Only the final adapter position gets span 2, so the wider cell follows the list
            // length rather than a fixed day.
            override fun getSpanSize(position: Int): Int {
                // 最后一天占两列
                return if (position == gridLayoutManager.itemCount - 1) 2 else 1
            }
        }
        rvSign.layoutManager = gridLayoutManager
        val mSignData = arrayListOf<TaskNodeInfo>()
        // Starts with an empty list; real nodes come later from mSignAdapter.setList in the
        // page-data observer.
        mSignAdapter = object : BaseQuickAdapter<TaskNodeInfo, BaseViewHolder>(R.layout.item_task_sign, mSignData) {
            override fun convert(holder: BaseViewHolder, item: TaskNodeInfo) {
                with(holder.itemView) {
                    // Combines the holder's layout position and the header count, then compares
                    // the result with itemCount to decide whether this row is the final node.
                    val position = holder.layoutPosition + headerLayoutCount
                    // The final node shows the clLastDay block and hides the gpNormalDay group;
                    // every other node does the reverse, so only one layout is visible per cell.
                    val isLast = position == itemCount - 1
                    // 连续签到天数节点
                    val nodeDays = item.node
                    // 节点对应的积分
                    val points = item.points
                    // 是否已经签到
                    val isSign = item.complete
                    // 签到界面的数据样式
                    val clSignContent = findViewById<ConstraintLayout>(R.id.clSignContent)
                    // Selection state drives the signed styling of the cell background, matching
                    // the icon choice below.
                    clSignContent.isSelected = isSign
                    // 积分图标
                    val ivPoints = findViewById<ImageView>(R.id.ivPoints)
                    ivPoints.setImageResource(if (isSign) R.drawable.ic_points_signed else R.drawable.ic_points)
                    // 最后一天签到的界面数据
                    val clLastDay = findViewById<ConstraintLayout>(R.id.clLastDay)
                    clLastDay.visibility = if (isLast) View.VISIBLE else View.GONE
                    // 常规日期的界面数据
                    val gpNormalDay = findViewById<Group>(R.id.gpNormalDay)
                    gpNormalDay.visibility = if (isLast) View.GONE else View.VISIBLE

                    // Both the normal and the last-day views receive the same texts, so switching
                    // visibility never leaves stale values.
                    findViewById<SadaTextView>(R.id.tvDay).setText(nodeDays)
                    findViewById<SadaTextView>(R.id.tvLastDay).setText(nodeDays)
                    findViewById<SadaTextView>(R.id.tvPointsNum).setText(points)
                    findViewById<SadaTextView>(R.id.tvLastPointsNum).setText(points)
                }
            }
        }
        rvSign.adapter = mSignAdapter

        // Only a launch with needScrollBottom set to true scrolls; the extra defaults to false.
        intent?.let {
            if (it.getBooleanExtra(NEED_SCROLL_BOTTOM, false)) {
                // The smooth scroll to spaceBottom runs 500 ms later rather than at once. Both
                // lookups use safe calls, so a missing container simply skips the scroll.
                findViewById<ConsecutiveScrollerLayout>(R.id.cslContainer)?.postDelayed({
                    findViewById<ConsecutiveScrollerLayout>(R.id.cslContainer)?.smoothScrollToChild(findViewById<Space>(R.id.spaceBottom))
                }, 500L)
            }
        }
    }

    override fun initData() {
        mViewModel.requestTaskWelfarePageData()
    }

    override fun initObserver() {
        // Runs on each new page-data value and rewrites every section, so repeated refreshes keep
        // the screen consistent with the latest data.
        mViewModel.taskWelfarePageData.observe(this) {data ->
            // 连续签到天数
            findViewById<SadaTextView>(R.id.tvCurSignNum).setText(String.format(getStringCompat(R.string.cur_sign_days), data.seriesSignDays))
            // 设置签到开关
            findViewById<SwitchButton>(R.id.sbAlertSign).isChecked = data.signRemind
            // 规则
            findViewById<SadaTextView>(R.id.tvRule).visibility = if (!data.ruleUrl.isNullOrEmpty()) View.VISIBLE else View.GONE
            // 未签到,执行签到
            if (!data.signIn) {
                // Signing in here is not followed by a redraw; the signResult observer below
                // requests the data again when points were sent.
                mViewModel.doSignAction { }
            }
            // Replaces all sign nodes, which also makes the span lookup pick the new last
            // position.
            mSignAdapter.setList(data.signTask)
            // 我的积分
            findViewById<TextView>(R.id.tvMinePoints).setText(data.points.toString())
            // 本周共赚积分
            findViewById<SadaTextView>(R.id.tvCurWeekEarn).setText(String.format(getStringCompat(R.string.cur_week_earn_points), data.weekPoints))
            // 今日共赚积分
            findViewById<SadaTextView>(R.id.tvTodayEarnPoints).setText(data.totalDayPoints.toString())
            // 听故事任务
            findViewById<CustomTaskProgressView>(R.id.ctvListen).setTaskInfo(data.albumTask.list, data.albumTask.total)
            // 观看视频任务
            findViewById<CustomTaskProgressView>(R.id.ctvWatchVideo).setTaskInfo(data.dramaTask.list, data.dramaTask.total)
            // 阅读任务
            findViewById<CustomTaskProgressView>(R.id.ctvReadBook).setTaskInfo(data.novelTask.list, data.novelTask.total)
            // 每日分享
            findViewById<SadaTextView>(R.id.tvGoShare).isEnabled = !data.shareTask.complete
            // The completed text is set only when the task is done; the button is re-enabled from
            // the same flag on each refresh.
            if (data.shareTask.complete) {
                findViewById<SadaTextView>(R.id.tvGoShare).setText(getStringCompat(R.string.already_complete))
            }
            findViewById<SadaTextView>(R.id.tvSharePoints).setText(data.shareTask.total.toString())

            // 看广告
            findViewById<SadaTextView>(R.id.tvGoWatchAd).isEnabled = !data.videoTask.complete
            if (data.videoTask.complete) {
                findViewById<SadaTextView>(R.id.tvGoWatchAd).setText(getStringCompat(R.string.already_complete))
            }
            findViewById<SadaTextView>(R.id.tvAdPoints).setText(data.videoTask.total.toString())
            // 统计已经看完成的广告列表数据
            val advCompleteSize = data.videoTask.list?.count {
                it.complete == true
            } ?: 0
            findViewById<SadaTextView>(R.id.tvAdTitle).setText(String.format(getStringCompat(R.string.watch_ad_video_earn_points), advCompleteSize, data.videoTask.list?.size ?: 0))
        }
        // Only a result with isSend shows the reward dialog and refetches the page; other results
        // change nothing here.
        mViewModel.signResult.observe(this) {
            if (it.isSend) {
                TaskSignSuccessDialog.newInstance(it.points).apply {
                    show(supportFragmentManager, "")
                }
                // 重新获取页面数据
                mViewModel.requestTaskWelfarePageData()
            }
        }
    }

    override fun initListener() {
        findViewById<ImageView>(R.id.ivBack).setOnClickListener { finish() }
        // 规则
        findViewById<SadaTextView>(R.id.tvRule).singleClick {
            // Opens the rule page only when data has loaded and ruleUrl is not null.
            mViewModel.taskWelfarePageData.value?.ruleUrl?.let { url ->
                WebActivity.startActivity(this, url, "")
            }
        }
        // 顶部游客模式下的登录按钮
        findViewById<ImageView>(R.id.ivLoginTitle).singleClick {
            QuickLoginActivity.startActivity(this)
        }
        // 每日提醒文案(切换开关)
        findViewById<SadaTextView>(R.id.tvAlertTip).singleClick {
            if (!isLogin()) {
                QuickLoginActivity.startActivity(this)
                return@singleClick
            }
            // 判断签到当前的开关状态
            val isRemindOn = findViewById<SwitchButton>(R.id.sbAlertSign).isChecked
            // Turning the reminder on needs system notifications. If they are off, the user is
            // only shown the notice dialog, and no request is made.
            if (!isRemindOn) {
                if (!areNotificationsEnabled(this)) {
                    OpenNotificationNoticeDialogFragment.newInstance().apply {
                        show(supportFragmentManager)
                    }
                    return@singleClick
                }
                // The switch changes only in the success callback; the failure callback is empty,
                // so a failed request leaves the switch as it was.
                mViewModel.settingRemindStatus({
                    // 签到提醒设置成功
                    showToast(R.string.open_everyday_alert)
                    findViewById<SwitchButton>(R.id.sbAlertSign).isChecked = true
                }, { })
            } else {
                mViewModel.settingRemindStatus({
                    // 签到提醒设置成功
                    showToast(R.string.close_everyday_alert)
                    findViewById<SwitchButton>(R.id.sbAlertSign).isChecked = false
                }, { })
            }
        }
        // 每日提醒开关(切换开关)
        findViewById<View>(R.id.vAlert).setOnClickListener {
            // Forwards taps to tvAlertTip, so both views share its login, notification and request
            // steps.
            findViewById<SadaTextView>(R.id.tvAlertTip).performClick()
        }
        // 兑换积分
        findViewById<RelativeLayout>(R.id.rlExchange).singleClick {
            if (!isLogin()) {
                QuickLoginActivity.startActivity(this)
                return@singleClick
            }
            // 进入兑换界面
            ExchangeGiftAndDetailActivity.startActivity(this)
        }
        // 积分问题
        findViewById<ImageView>(R.id.ivProblem).singleClick {
            val gpProblemTip = findViewById<Group>(R.id.gpProblemTip)
            // Toggles the tip group on each tap; ivCloseTip below only hides it.
            gpProblemTip.visibility = if(gpProblemTip.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        // 关闭积分小贴士
        findViewById<ImageView>(R.id.ivCloseTip).singleClick {
            findViewById<Group>(R.id.gpProblemTip).visibility = View.GONE
        }
        // Each task view first sends guests to login, then asks the view model for a resource id
        // of its task type and opens that id.
        findViewById<CustomTaskProgressView>(R.id.ctvListen).setDoGoSomewhereEvent {
            if (!isLogin()) {
                QuickLoginActivity.startActivity(this)
                return@setDoGoSomewhereEvent
            }
            // The three task views differ in the task type and the screen they open.
            mViewModel.getRecommendResIdBy(4) { PlayActivity.startActivity(this, it, null, PAGE_ID, null, it) }
        }
        findViewById<CustomTaskProgressView>(R.id.ctvWatchVideo).setDoGoSomewhereEvent {
            if (!isLogin()) {
                QuickLoginActivity.startActivity(this)
                return@setDoGoSomewhereEvent
            }
            mViewModel.getRecommendResIdBy(5) { ShortVideoDetailActivity.startActivity(this, it, fromPageId = PAGE_ID, fromVideoId = it) }
        }
        findViewById<CustomTaskProgressView>(R.id.ctvReadBook).setDoGoSomewhereEvent {
            if (!isLogin()) {
                QuickLoginActivity.startActivity(this)
                return@setDoGoSomewhereEvent
            }
            mViewModel.getRecommendResIdBy(6) { ReadActivity.startActivity(this, it, pageName = PAGE_ID) }
        }
        // 去分享
        findViewById<SadaTextView>(R.id.tvGoShare).singleClick {
            if (!isLogin()) {
                QuickLoginActivity.startActivity(this)
                return@singleClick
            }
            // Each share target calls startShare, which marks the attempt that onResume will later
            // check.
            ShareDialogFragment.newInstance().apply {
                setOnClickShareToFriend { startShare(true) }
                setOnClickShareToFriendCircle { startShare(false) }
                show(supportFragmentManager)
            }
        }
        // 去观看
        findViewById<SadaTextView>(R.id.tvGoWatchAd).singleClick {
            // 判断是否登录
            if (!isLogin()) {
                QuickLoginActivity.startActivity(this)
                return@singleClick
            }
            // 取第一个未看完的广告任务,获取需要奖励的积分
            val points = mViewModel.taskWelfarePageData.value?.videoTask?.list?.firstOrNull {
                it.complete == false
            }?.points
            if (points != null) {
                loadAdData("+$points")
            }
        }
    }

    // begin 广告相关
    private fun loadAdData(rewardGolds: String) {
        // 如果需要播放广告,需要确定是否已经同意了隐私协议
        if ("agree_privacy_policy_key".getSpValue(false)) {
            // 广告服务未启动成功时,无法请求广告数据
            if (advIsStartSuccess.value == true) {
                // Page loading stays visible until the load callback clears it, whether or not the
                // load succeeded.
                mViewModel.pageLoadingShow.value = true
                // 请求广告数据
                loadRewardAd(this, 5, "", "", {
                    // 广告加载结果回调
                    mViewModel.pageLoadingShow.value = false
                    if (!it) {
                        ToastUtils.showToast(this, getStringCompat(R.string.adv_load_error_text))
                    }
                }) {
                    // 奖励结果回调
                    if (it) {
                        // Passes the "+N" text built by the ad-watch click on to the reward
                        // dialog.
                        showTaskCompleteDialog(rewardGolds)
                    } else {
                        ToastUtils.showToast(this, getStringCompat(R.string.not_get_award_text))
                    }
                }
            } else {
                ToastUtils.showToast(this, getStringCompat(R.string.be_acquiring_adv_text))
                // 重新初始化广告服务
                TTAdManagerHolder.init(this)
            }
        } else {
            PrivacyPolicyAgreeDialogFragment.newInstance().apply {
                show(supportFragmentManager)
            }
        }
    }
    // end 广告相关

    private fun showTaskCompleteDialog(golds: String) {
        // Local to this call, so each reward gets its own one-shot flag.
        var showReward = true
        // repeatOnLifecycle runs the block each time the activity reaches RESUMED. The flag limits
        // it to one dialog and one data refresh, even if the reward arrives while another screen
        // covers this one.
        lifecycleScope.launch {
            // 页面处于前台时才弹出奖励弹窗
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                if (showReward) {
                    showReward = false
                    TaskCompleteDialog.newInstance(golds).show(supportFragmentManager, "")
                    mViewModel.requestTaskWelfarePageData()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        ReportDataHelper.onPageStart(PAGE_ID)
        // Skips the first resume, so one data request covers page creation; returning from login,
        // tasks or ads then reloads the data.
        if (!isFirst) {
            initData()
        }
        isFirst = false
        // 处理用户登录逻辑的状态切换
        val isLogin = isLogin()
        findViewById<ImageView>(R.id.ivLoginTitle).visibility = if(!isLogin) View.VISIBLE else View.GONE
        findViewById<Space>(R.id.spLogin).visibility = if(!isLogin) View.VISIBLE else View.GONE
        findViewById<SadaTextView>(R.id.tvLoginCheckTip).visibility = if(!isLogin) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.tvMinePoints).visibility = if (isLogin) View.VISIBLE else View.GONE
        // Runs after the view toggles so a returning share is checked on each resume.
        checkShareIsSuccess()
    }

    /**
     * The scroll container is the view the base class uses for page states, such as loading and
     * error.
     */
    override fun providePageStateContainer(): View? {
        return findViewById<ConsecutiveScrollerLayout>(R.id.cslContainer)
    }

    /**
     * Retrying from the error state repeats the same page-data request as initData.
     */
    override fun pageStateErrorRetryAction() {
        initData()
    }

    fun startShare(shareToFriend: Boolean) {
        // The share URL comes from the loaded share task and is null before data arrives; an empty
        // or null value is replaced by a fixed fallback address.
        val url = mViewModel.taskWelfarePageData.value?.shareTask?.url
        SadaApplication.wxApi.shareAppWeb(
            getStringCompat(R.string.share_app_title),
            getStringCompat(R.string.share_app_desc),
            if(url.isNullOrEmpty()) "https://www.share-page.example/" else url,
            shareToFriend
        ){
            // 点击成功,做标记,当用户回到当前页面后,检测分享是否成功
            isShareClick = true
            // The click time lets checkShareIsSuccess measure how long the user was away.
            startShareTime = System.currentTimeMillis()
        }
    }

    /*
    * 检测分享是否成功
    * */
    private fun checkShareIsSuccess() {
        // Clears the flag before the time check, so even a quick return uses up the attempt.
        if(isShareClick) {
            isShareClick = false
            // 离开页面时间过短,视为未完成分享
            if (System.currentTimeMillis() - startShareTime < 2000) return
            // The callback value is shown as "+N" points, and the share button is then disabled
            // and marked complete without waiting for a page refresh.
            mViewModel.reportShareSuccess {
                TaskCompleteDialog.newInstance("+$it").apply {
                    show(supportFragmentManager, "")
                }
                // 已完成分享
                findViewById<SadaTextView>(R.id.tvGoShare).isEnabled = false
                findViewById<SadaTextView>(R.id.tvGoShare).setText(getStringCompat(R.string.already_complete))
            }
        }
    }

    override fun onPause() {
        super.onPause()
        ReportDataHelper.onPageEnd(PAGE_ID)
        // pageInTime comes from the base class and marks entry, and leaving is stamped here with
        // the current time.
        val enterPageTime = pageInTime.toString()
        val leavePageTime = System.currentTimeMillis().toString()
        // Missing or null launch extras are reported as "0".
        val fromPageId = intent.getStringExtra(FROM_PAGE_ID_KEY) ?: "0"
        val fromEventId = intent.getStringExtra(FROM_EVENT_ID_KEY) ?: "0"
        val fromAudioId = intent.getStringExtra(FROM_AUDIO_ID_KEY) ?: "0"
        val fromVideoId = intent.getStringExtra(FROM_VIDEO_ID_KEY) ?: "0"
        // Every pause sends one page-visit event, so leaving for login, a task screen or an ad is
        // reported too.
        ReportDataHelper.reportEvent(
            "eventPageVisit",
            PageLeaveReportData(
                PAGE_ID,
                "积分任务页面",
                enterPageTime,
                leavePageTime,
                fromPageId,
                fromEventId,
                fromVideoId,
                fromAudioId,
            )
        )
    }
}
