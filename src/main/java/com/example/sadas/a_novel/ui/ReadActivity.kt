/*
 * Shows one novel chapter at a time from NovelViewModel.chapter. initData asks for chapter 0, the
 * place where reading stopped, when the page is opened from the shelf or history, and chapter 1
 * otherwise. The previous and next buttons ask for the current index minus or plus one. Each new
 * chapter rewrites the title and text, scrolls back to the top, enables the buttons by index and
 * total, and hides add-to-shelf once the book is on the shelf. Adding a book needs a login;
 * without one, the quick-login page opens instead. onResume and onPause report the page start and
 * end, plus a page-visit event.
 */
package com.example.sadas.a_novel.ui

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import com.example.sadas.R
import com.example.sadas.a_novel.viewmodel.NovelViewModel
import com.example.sadas.base.BaseVmActivity
import com.example.sadas.ext.singleClick
import com.example.sadas.report_data.ReportDataHelper
import com.example.sadas.report_data.entity.PageLeaveReportData
import com.example.sadas.report_data.entity.TemplateReportData
import com.example.sadas.store.isLogin
import com.example.sadas.ui.login.QuickLoginActivity
import com.example.sadas.ui.task.view.TaskReadProgressView

/** The novel reader: a chapter at a time, previous / next, add to shelf; the reading task bar on top counts reading time. */
class ReadActivity : BaseVmActivity<NovelViewModel>() {
    /**
     * Lazy because the intent is not available while the activity is being constructed; a missing
     * extra gives an empty id.
     */
    private val bookId by lazy { intent.getStringExtra(BOOK_ID_KEY).orEmpty() }

    override fun layoutRes() = R.layout.activity_read

    override fun viewModelClass() = NovelViewModel::class.java

    override fun initView() {
        findViewById<TaskReadProgressView>(R.id.trpvRead).setCurPageShow(true)
    }

    override fun initListener() {
        findViewById<View>(R.id.ivBack).singleClick { finish() }
        findViewById<View>(R.id.tvPrevChapter).singleClick { turn(-1) }
        findViewById<View>(R.id.tvNextChapter).singleClick { turn(1) }
        findViewById<View>(R.id.tvAddShelf).singleClick {
            // A logged-out user goes to quick login, and the add is not repeated after logging in.
            if (isLogin()) mViewModel.addToShelf(bookId) else QuickLoginActivity.startActivity(this)
        }
    }

    private fun turn(step: Int) {
        // Does nothing before the first chapter arrives. For example, chapter 3 of 10 asks for 2
        // or 4.
        mViewModel.chapter.value?.let { mViewModel.loadChapter(bookId, it.index + step) }
    }

    override fun initObserver() {
        mViewModel.chapter.observe(this) {
            findViewById<TextView>(R.id.tvTitle).text = it.name
            findViewById<TextView>(R.id.tvContent).text = it.content
            // New text starts at the top instead of keeping the old scroll position.
            findViewById<View>(R.id.svContent).scrollTo(0, 0)
            // Chapters count from 1, so previous is disabled at 1 and next is disabled at total.
            findViewById<View>(R.id.tvPrevChapter).isEnabled = it.index > 1
            findViewById<View>(R.id.tvNextChapter).isEnabled = it.index < it.total
            findViewById<View>(R.id.tvAddShelf).isVisible = !it.onShelf
        }
    }

    override fun providePageStateContainer(): View = findViewById(R.id.svContent)

    /**
     * A retry repeats the same initial chapter request.
     */
    override fun pageStateErrorRetryAction() = initData()

    override fun initData() {
        // From the shelf or the history the reading goes on where it stopped (chapter 0).
        mViewModel.loadChapter(bookId, if (intent.getBooleanExtra(RESUME_KEY, false)) 0 else 1)
    }

    override fun onResume() {
        super.onResume()
        ReportDataHelper.onPageStart(PAGE_ID)
    }

    override fun onPause() {
        super.onPause()
        ReportDataHelper.onPageEnd(PAGE_ID)
        // The visit event carries the page id, pageInTime and the current time as strings, and the
        // from-page and from-event ids given to startActivity, which are empty strings when
        // absent.
        ReportDataHelper.reportEvent("eventPageVisit", PageLeaveReportData(PAGE_ID, "小说阅读页", pageInTime.toString(),
            System.currentTimeMillis().toString(), intent.getStringExtra(FROM_PAGE_ID_KEY).orEmpty(), intent.getStringExtra(FROM_EVENT_ID_KEY).orEmpty(), "0", "0"))
    }

    companion object {
        const val PAGE_ID = "novelPlayPage"
        private const val BOOK_ID_KEY = "book_id_key"
        private const val RESUME_KEY = "resume_key"
        private const val FROM_PAGE_ID_KEY = "from_page_id_key"
        private const val FROM_EVENT_ID_KEY = "from_event_id_key"

        /**
         * Opens [bookId]; from the shelf or the history ([isFromHistory]) at the chapter where the
         * reading stopped, else at the first. [pageName] and [entryFloatScreen] say where it was
         * opened from. [sourceReportData] and [adSource] (the tap's report, an ad) are not used by this reader.
         */
        fun startActivity(
            context: Context?,
            bookId: String,
            isFromShelf: Boolean = false,
            sourceReportData: TemplateReportData? = null,
            isFromHistory: Boolean = false,
            pageName: String = "",
            entryFloatScreen: String = "",
            adSource: String? = null
        ) {
            // Does nothing for a null context. Either isFromShelf or isFromHistory sets the resume
            // flag, and pageName and entryFloatScreen become the extras that onPause reports.
            context?.startActivity(
                Intent(context, ReadActivity::class.java).putExtra(BOOK_ID_KEY, bookId)
                    .putExtra(RESUME_KEY, isFromShelf || isFromHistory)
                    .putExtra(FROM_PAGE_ID_KEY, pageName).putExtra(FROM_EVENT_ID_KEY, entryFloatScreen)
            )
        }
    }
}
