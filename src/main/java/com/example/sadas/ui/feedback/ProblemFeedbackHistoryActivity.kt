/*
 * Shows the user's feedback records together with support replies, and lets them open reply links
 * and view attached pictures full size. initView builds the list adapter, initData asks the view
 * model to load the history, and initObserver puts each loaded list into the adapter. Each row
 * binds its texts, hides parts with no data, and builds small inner adapters from comma-separated
 * picture URLs. Tapping a thumbnail fills the shared ivDetail overlay; tapping the overlay or
 * pressing back hides it before the page can close.
 */
package com.example.sadas.ui.feedback

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.example.sadas.R
import com.example.sadas.api.domain.FeedBackHistoryItem
import com.example.sadas.base.BaseVmActivity
import com.example.sadas.ext.getScreenWidth
import com.example.sadas.ext.singleClick
import com.example.sadas.ui.web.WebActivity
import com.example.sadas.utils.ImageOptions
import com.example.sadas.utils.dpToPx
import com.example.sadas.utils.loadImage
import com.example.sadas.utils.putSpValue
import com.example.sadas.view.SadaTextView

class ProblemFeedbackHistoryActivity : BaseVmActivity<ProblemFeedbackViewModel>() {

    /**
     * Created in initView and read by the observer; the ?. call there does nothing while this is
     * still null.
     */
    private var historyAdapter: BaseQuickAdapter<FeedBackHistoryItem, BaseViewHolder>? = null

    override fun layoutRes(): Int = R.layout.activity_problem_feedback_history

    override fun viewModelClass(): Class<ProblemFeedbackViewModel> =
        ProblemFeedbackViewModel::class.java

    /**
     * Hands the record list to the base class as the view its page-state handling works on.
     */
    override fun providePageStateContainer(): View = findViewById<RecyclerView>(R.id.rvFeedbackRecords)

    override fun pageStateErrorRetryAction() {
        // Retrying after an error simply repeats the load request.
        initData()
    }


    override fun initView() {
        changeStatusBarDarkMode(true)

        historyAdapter = object : BaseQuickAdapter<FeedBackHistoryItem, BaseViewHolder>(
            R.layout.item_problem_feedback_history,
            ArrayList()
        ) {
            // Binds one record; every child view is looked up again from the row on each bind, so
            // nothing is cached per holder.
            override fun convert(holder: BaseViewHolder, item: FeedBackHistoryItem) {
                holder.itemView.run {
                    // 我发送的内容
                    findViewById<SadaTextView>(R.id.tvFeedbackContent).text = item.content
                    // 客服回复内容
                    findViewById<SadaTextView>(R.id.tvReplayContent).text = item.reply
                    // The reply block shows only when reply has text; both null and "" hide it.
                    findViewById<ConstraintLayout>(R.id.clReplayContent).isVisible =
                        !item.reply.isNullOrEmpty()
                    findViewById<RecyclerView>(R.id.rvReplayPic).isVisible =
                        !item.reply_images.isNullOrEmpty()
                    findViewById<SadaTextView>(R.id.tvCommentTime).text = item.reply_time

                    // 处理跳转连接
                    findViewById<Group>(R.id.gpLink).isVisible = !item.url.isNullOrEmpty()
                    // Pictures come as one comma-separated string, so an empty or null string
                    // hides the thumbnail row.
                    findViewById<RecyclerView>(R.id.rvPic).isVisible = !item.images.isNullOrEmpty()
                    findViewById<SadaTextView>(R.id.tvTime).text = item.create_time
                    // The url is checked again here before WebActivity opens it with an empty
                    // third argument.
                    findViewById<SadaTextView>(R.id.tvReplayLink).singleClick {
                        if (!item.url.isNullOrEmpty()) {

                            WebActivity.startActivity(
                                this@ProblemFeedbackHistoryActivity,
                                item.url,
                                ""
                            )
                        }
                    }
                    // The link icon forwards to the text link's click, so both run the same
                    // handler and its url check.
                    findViewById<ImageView>(R.id.ivLink).singleClick {
                        findViewById<SadaTextView>(R.id.tvReplayLink).performClick()
                    }

                    // "a.jpg,b.jpg" splits into two entries; an empty string splits into one empty
                    // entry, but its RecyclerView was already hidden above.
                    val feedbackPicList = item.images?.split(",")
                    val replyPicList = item.reply_images?.split(",")

                    if (!feedbackPicList.isNullOrEmpty()) {
                        findViewById<RecyclerView>(R.id.rvPic).adapter =
                            object : BaseQuickAdapter<String, BaseViewHolder>(
                                R.layout.item_feedback_pic_show,
                                feedbackPicList.toMutableList()
                            ) {
                                override fun convert(holder: BaseViewHolder, item: String) {
                                    holder.itemView.run {
                                        // Each thumbnail is a square of (screen width − 90 dp) / 3
                                        // with a 10 dp left margin; on a 1080 px screen where 90
                                        // dp is 270 px, each side is (1080 − 270) / 3 = 270 px.
                                        updateLayoutParams<ViewGroup.MarginLayoutParams> {
                                            leftMargin = dpToPx(10f).toInt()
                                            height =
                                                (getScreenWidth(
                                                    this@run.context
                                                ) - dpToPx(90f).toInt()) / 3
                                            width =
                                                (getScreenWidth(
                                                    this@run.context
                                                ) - dpToPx(90f).toInt()) / 3
                                        }
                                        // The item layout also has upload and delete controls;
                                        // here both are hidden so the pictures can only be viewed.
                                        findViewById<ConstraintLayout>(R.id.clUpload).isVisible =
                                            false
                                        findViewById<ImageView>(R.id.ivDelete).isVisible = false
                                        findViewById<ImageView>(R.id.ivPic).run {
                                            // Loads the URL into the thumbnail with 10 dp rounded
                                            // corners.
                                            loadImage(
                                                this,
                                                item,
                                                ImageOptions().apply {
                                                    setCornersRadius(dpToPx(10f).toInt())
                                                })
                                        }
                                        // Tapping a thumbnail opens that same URL in the full-size
                                        // overlay.
                                        singleClick {
                                            showDetailImage(item)
                                        }
                                    }
                                }
                            }
                    }
                    // Reply pictures use the same thumbnail sizing, layout and overlay behaviour
                    // as the user's own pictures.
                    if (!replyPicList.isNullOrEmpty()) {
                        findViewById<RecyclerView>(R.id.rvReplayPic).adapter =
                            object : BaseQuickAdapter<String, BaseViewHolder>(
                                R.layout.item_feedback_pic_show,
                                replyPicList.toMutableList()
                            ) {
                                override fun convert(holder: BaseViewHolder, item: String) {
                                    holder.itemView.run {
                                        updateLayoutParams<ViewGroup.MarginLayoutParams> {
                                            leftMargin = dpToPx(10f).toInt()
                                            height =
                                                (getScreenWidth(
                                                    this@run.context
                                                ) - dpToPx(90f).toInt()) / 3
                                            width =
                                                (getScreenWidth(
                                                    this@run.context
                                                ) - dpToPx(90f).toInt()) / 3
                                        }
                                        findViewById<ConstraintLayout>(R.id.clUpload).isVisible =
                                            false
                                        findViewById<ImageView>(R.id.ivDelete).isVisible = false
                                        findViewById<ImageView>(R.id.ivPic).run {
                                            loadImage(
                                                this,
                                                item,
                                                ImageOptions().apply {
                                                    setCornersRadius(dpToPx(10f).toInt())
                                                })
                                        }
                                        singleClick {
                                            showDetailImage(item)
                                        }
                                    }
                                }
                            }
                    }
                }
            }

            // Runs the normal bind first, then adjusts spacing.
            override fun onBindViewHolder(
                holder: BaseViewHolder,
                position: Int,
            ) {
                super.onBindViewHolder(holder, position)

                holder.itemView.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                    // The margin is set on every bind, not only for row 0, because rows are
                    // recycled: a view that was once first would otherwise keep its 20 dp gap in a
                    // later position.
                    topMargin = if (position == 0) dpToPx(20f).toInt() else 0
                }
            }
        }

        // Attaches the adapter, which starts empty until the observer supplies data.
        findViewById<RecyclerView>(R.id.rvFeedbackRecords).adapter = historyAdapter
    }

    override fun initData() {
        // Results do not come back from this call; they arrive through feedbackHistory, which
        // initObserver watches.
        mViewModel.loadFeedbackHistory()
    }

    override fun initListener() {
        findViewById<ImageView>(R.id.ivBack).singleClick {
            onBackPressed()
        }
        findViewById<ImageView>(R.id.ivDetail).singleClick {
            // Tapping the enlarged picture closes it.
            findViewById<ImageView>(R.id.ivDetail).visibility = View.GONE
        }
    }

    // 展示图片
    private fun showDetailImage(imgUrl: String) {
        // The overlay is made visible before Glide loads the URL into it, so the image appears
        // once loading finishes.
        findViewById<ImageView>(R.id.ivDetail).visibility = View.VISIBLE
        Glide.with(this).load(imgUrl).into(findViewById<ImageView>(R.id.ivDetail))
    }

    override fun initObserver() {
        // Every emitted list marks replies as read by writing false to
        // "feedback_reply_unread_key", then replaces all rows through setList.
        mViewModel.feedbackHistory.observe(this) { list ->
            putSpValue("feedback_reply_unread_key", false)
            historyAdapter?.setList(list)
        }
    }

    override fun onBackPressed() {
        // While a picture is enlarged, back only closes it; a second back press leaves the page.
        if (findViewById<ImageView>(R.id.ivDetail).isVisible) {
            findViewById<ImageView>(R.id.ivDetail).visibility = View.GONE
            return
        }
        super.onBackPressed()
    }

    companion object {
        fun startActivity(context: Context?) {
            // A null context is ignored; the page is started with a plain intent carrying no
            // extras.
            context ?: return
            context.startActivity(
                Intent(
                    context,
                    ProblemFeedbackHistoryActivity::class.java
                )
            )
        }
    }
}
