/*
 * Screen for sending a problem report with required text, optional contact details and up to three
 * pictures. Each picked image is added to the picture adapter and uploaded at once through the
 * view model. A successful upload stores its local path to remote path pair in picMap, and a
 * failed one sets uploadfail. A select tile sits at position 0 until the list is full, and a data
 * observer keeps the picture counter in step with every adapter change. Submit requires non-empty
 * text and an uploaded path for every shown picture, then sends the comma-joined remote paths; a
 * true result closes the screen.
 */
package com.example.sadas.ui.feedback

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.sadas.R
import com.example.sadas.SadaApplication
import com.example.sadas.base.BaseVmActivity
import com.example.sadas.brvah.SimpleProviderMultiAdapter
import com.example.sadas.brvah.provider.FeedBackPicSelectEntity
import com.example.sadas.brvah.provider.FeedBackPicShowEntity
import com.example.sadas.brvah.provider.FeedbackPicSelectProvider
import com.example.sadas.brvah.provider.FeedbackPicShowProvider
import com.example.sadas.ext.getStringCompat
import com.example.sadas.ext.hideSoftInput
import com.example.sadas.ext.showToast
import com.example.sadas.ext.singleClick
import com.example.sadas.utils.ImageSelectHelper
import com.example.sadas.utils.ToastUtils
import com.example.sadas.utils.getSpValue
import com.example.sadas.view.SadaEditTextView
import com.example.sadas.view.SadaTextView

class ProblemFeedbackActivity : BaseVmActivity<ProblemFeedbackViewModel>() {

    companion object {
        private const val MAX_CAN_CHOOSE_PIC = 3
        /**
         * A null context starts nothing.
         */
        fun startActivity(context: Context?) {
            context?.startActivity(Intent(context, ProblemFeedbackActivity::class.java))
        }
    }

    /**
     * Set when any upload fails, and cleared by a later success or by a delete that leaves every
     * shown picture uploaded; submit is blocked while it is set and a picture exists.
     */
    private var uploadfail: Boolean = false

    private lateinit var picAdapter: SimpleProviderMultiAdapter

    /**
     * Maps a picture's local path to its uploaded remote path. Insertion order makes the submitted
     * list follow the order in which uploads succeeded, not the order of selection.
     */
    private val picMap = linkedMapOf<String, String>()

    /**
     * Opened by the select tile; the paths it picks arrive through selectPicImagePath in
     * initObserver.
     */
    private val imageSelectHelper = ImageSelectHelper(this, null)

    override fun layoutRes() = R.layout.activity_problem_feedback

    override fun viewModelClass() = ProblemFeedbackViewModel::class.java

    override fun needInjectLoadingView() = true

    override fun initView() {
        changeStatusBarDarkMode(true)
        picAdapter = object : SimpleProviderMultiAdapter(
            false,
            arrayListOf(
                FeedbackPicSelectProvider {
                    //隐藏键盘
                    val views = arrayListOf(
                        findViewById<SadaEditTextView>(R.id.etContent),
                        findViewById<SadaEditTextView>(R.id.etContact)
                    )
                    for (view in views) {
                        view.hideSoftInput()
                    }
                    // Both fields are closed first so the keyboard does not stay over the picker.
                    imageSelectHelper.doLaunchChoosePic()
                },
                FeedbackPicShowProvider {
                    //移除数据
                    val data = picAdapter.data
                    // A value of -1 means the row is already gone, so only the select-tile and
                    // flag checks below run.
                    val indexOf = data.indexOf(it)
                    if (indexOf != -1) {
                        if (data[indexOf] is FeedBackPicShowEntity) {
                            // Dropping the mapping keeps picMap's size equal to the number of
                            // shown pictures, which the submit check relies on.
                            picMap.remove((data[indexOf] as FeedBackPicShowEntity).picPath)
                        }
                        picAdapter.removeAt(indexOf)
                    }
                    //之前屏幕满的时候需要在第一个位置添加一个选择的item
                    if ((data[0] !is FeedBackPicSelectEntity)) {
                        picAdapter.addData(0, FeedBackPicSelectEntity())
                    }
                    //没有上传失败的图片时重置状态
                    if (data.filterIsInstance<FeedBackPicShowEntity>().all { picMap.containsKey(it.picPath) }) {
                        uploadfail = false
                    }
                }

            )
        ) {

        }
        // The select tile is the only starting item, so the counter starts at "0".
        picAdapter.addData(FeedBackPicSelectEntity())
        findViewById<RecyclerView>(R.id.rvPic).adapter = picAdapter
        findViewById<RecyclerView>(R.id.rvPic).itemAnimator = null
    }

    @SuppressLint("SetTextI18n")
    override fun initListener() {
        picAdapter.registerAdapterDataObserver(object :
            RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                updateChooseIndex()
            }
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
                updateChooseIndex()
            }

            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                updateChooseIndex()
            }

            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                updateChooseIndex()
            }

            override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) {
                updateChooseIndex()
            }

            // Counts pictures by leaving the tile out. For example, [S,P1,P2] gives "2",
            // [P1,P2,P3] with no tile gives "3", and [S] alone gives "0".
            private fun updateChooseIndex() {
                findViewById<TextView>(R.id.tvPicCurrent).text =
                    if (picAdapter.data.isEmpty() || picAdapter.data.size == 1) {
                        "0"
                    } else {
                        if ((picAdapter.data[0] is FeedBackPicSelectEntity)) {
                            "${picAdapter.data.size - 1}"
                        } else {
                            "${picAdapter.data.size}"
                        }
                    }
            }
        })

        findViewById<ImageView>(R.id.iv_feedback_back).singleClick {
            onBackPressed()
        }
        findViewById<SadaTextView>(R.id.tv_feedback_history).singleClick {
            ProblemFeedbackHistoryActivity.startActivity(this)
        }
        findViewById<SadaEditTextView>(R.id.etContent).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val content = findViewById<SadaEditTextView>(R.id.etContent).text.toString()
                // The field is replaced with its trimmed text, so a trailing space goes too: " ab
                // " becomes "ab". The second pass through the watcher sees no leading space, so it
                // does not loop.
                if (content.startsWith(" ")) {
                    findViewById<SadaEditTextView>(R.id.etContent).setText(content.trim())
                }
            }

            override fun afterTextChanged(s: Editable?) {
                val text = (s ?: "").trim()
                // Submit is enabled only for text that is not blank, and the counter shows the
                // trimmed length.
                findViewById<SadaTextView>(R.id.tvSubmit).isEnabled = text.isNotEmpty()
                if (text.isNotEmpty()) {
                    findViewById<TextView>(R.id.tvBackCurrent).text = text.length.toString()
                } else {
                    findViewById<TextView>(R.id.tvBackCurrent).text = "0"
                }
            }
        })
        findViewById<SadaEditTextView>(R.id.etContact).addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val contact = findViewById<SadaEditTextView>(R.id.etContact).text.toString()
                if (contact.startsWith(" ")) {
                    findViewById<SadaEditTextView>(R.id.etContact).setText(contact.trim())
                }
            }

            override fun afterTextChanged(s: Editable?) {
                val text = (s ?: "").trim()
                if (text.isNotEmpty()) {
                    findViewById<TextView>(R.id.tvContactCurrent).text = text.length.toString()
                } else {
                    findViewById<TextView>(R.id.tvContactCurrent).text = "0"
                }
            }
        })
        findViewById<SadaTextView>(R.id.tvSubmit).singleClick {
            if (findViewById<SadaEditTextView>(R.id.etContent).text.toString().trim().isEmpty()) {
                ToastUtils.showToast(this, getStringCompat(R.string.feedback_not_empty))
                return@singleClick
            }
            // Compares the number of shown pictures with the number of recorded uploads, so a
            // picture that is still uploading or has failed blocks submit.
            val hasPicNotUploaded = picAdapter.data.filterIsInstance<FeedBackPicShowEntity>()
                .size != picMap.size
            if (
                (picAdapter.data.size > 1 && uploadfail)
                || hasPicNotUploaded
            ) {
                ToastUtils.showToast(this, getStringCompat(R.string.upload_failed_remind))
                return@singleClick
            }
            val picRelPath = StringBuilder("")
            // Builds a comma-separated list, so remote paths "a" and "b" are sent as "a,b", and no
            // pictures gives an empty string.
            picMap.entries.forEach {
                picRelPath.append(if (picRelPath.isEmpty()) it.value else ",${it.value}")
            }
            mViewModel.submitFeedback(
                findViewById<SadaEditTextView>(R.id.etContent).text.toString().trim(),
                picRelPath.toString(),
                findViewById<SadaEditTextView>(R.id.etContact).text.toString().trim()
            )
        }
    }

    override fun initObserver() {
        imageSelectHelper.selectPicImagePath.observe(this) {
            val showEntity = FeedBackPicShowEntity(it)
            // Removing index 0 drops the select tile when the third picture arrives. [S,P1,P2] has
            // size 3, and 3 + 1 > 3, so the result is [P1,P2,P3] and no more picks are possible.
            if (picAdapter.data.size + 1 > MAX_CAN_CHOOSE_PIC) {
                picAdapter.removeAt(0)
            }
            picAdapter.addData(showEntity)
            // The entity is passed along so the upload result can find its own row.
            mViewModel.upLoadPicInfo(it, showEntity)
        }
        mViewModel.picInfo.observe(this) {
            val data = picAdapter.data
            val showEntity = it.feedBackPicShowEntity ?: return@observe
            // A picture deleted while it was uploading is no longer in the list, so its result is
            // ignored and never added to picMap.
            val indexOf = data.indexOf(showEntity)
            if (indexOf < 0 || indexOf >= picAdapter.data.size) {
                return@observe
            }
            if (picAdapter.data[indexOf] !is FeedBackPicShowEntity) {
                return@observe
            }
            val uploadUrl = it.relPath
            if (uploadUrl != null) {
                // A null relPath records no mapping, so that picture still counts as not uploaded
                // at submit.
                picMap[it.feedBackPicShowEntity?.picPath ?: ""] = uploadUrl
            }
            uploadfail = false
            // The payload refreshes only that row's upload state rather than rebinding it fully.
            picAdapter.notifyItemChanged(indexOf, "upload success")
        }
        mViewModel.picUploadFail.observe(this) {
            // The toast shows even when the failed picture has already been removed.
            showToast(R.string.upload_failed_remind)
            val indexOf = picAdapter.data.indexOf(it)
            if (indexOf < 0 || indexOf >= picAdapter.data.size) {
                return@observe
            }
            if (picAdapter.data[indexOf] !is FeedBackPicShowEntity) {
                return@observe
            }
            uploadfail = true
            // The refresh is posted to the RecyclerView so it runs on a later main-thread pass
            // rather than inside the current callback.
            findViewById<RecyclerView?>(R.id.rvPic)?.post {
                picAdapter.notifyItemChanged(indexOf, "upload fail")
            }
        }
        mViewModel.submitResult.observe(this) {
            if (it) {
                finish()
                // The application context is used so the toast does not depend on the activity
                // that is finishing.
                SadaApplication.application.showToast(
                    getStringCompat(R.string.submit_success)
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // This is checked on every resume, so the unread-reply dot is refreshed when the user
        // comes back to this screen, with false as the default.
        findViewById<ImageView>(R.id.iv_red_message).visibility =
            if (getSpValue("feedback_reply_unread_key", false)) {
                View.VISIBLE
            } else {
                View.GONE
            }
    }

    override fun onPause() {
        super.onPause()
        // The keyboard is hidden for both fields whenever the screen leaves the foreground.
        findViewById<SadaEditTextView>(R.id.etContact).hideSoftInput()
        findViewById<SadaEditTextView>(R.id.etContent).hideSoftInput()
    }
}
