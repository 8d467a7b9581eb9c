/*
 * Hosts a search screen that swaps two fragments in mFrameLayout: SearchFragment for suggestions
 * and SearchResultParentFragment for results, both driven by one input field. initView reads the
 * launch extras and wires the input, clear, back and search controls. It then either picks up
 * fragments the fragment manager already holds, or adds one depending on whether a starting key
 * was passed. Every search path (keyboard action, search button, history event) goes through
 * executeSearch, which records history through the view model and then adds, reveals or refreshes
 * the result fragment. Back presses reverse that swap, and the page is left only once results are
 * hidden or absent.
 */
package com.example.sadas.search.ui

import android.content.Context
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.lifecycle.Observer
import com.example.sadas.R
import com.example.sadas.base.BaseVmActivity
import com.example.sadas.ext.getStringCompat
import com.example.sadas.ext.showSoftInput
import com.example.sadas.ext.singleClick
import com.example.sadas.report_data.ReportDataHelper
import com.example.sadas.report_data.entity.PageLeaveReportData
import com.example.sadas.search.viewmodel.SearchViewModel
import com.example.sadas.store.isUy
import com.example.sadas.utils.ToastUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import kotlinx.android.synthetic.main.activity_search.*

/**
 * 搜索-页面
 */
class SearchActivity : BaseVmActivity<SearchViewModel>() {
    // Both references are nullable because only one fragment may exist at first; the show/hide
    // logic consults only these fields.
    private var searchFragment: SearchFragment? = null
    private var searchResultParentFragment: SearchResultParentFragment? = null
    // Start key from the launch intent; empty means the page opens on suggestions rather than
    // results.
    var searchKey = ""
    // Comma-joined hot keywords, passed to both child fragments and split into items for the
    // rotating hint.
    var searchKeyList = ""

    override fun layoutRes(): Int {
        return R.layout.activity_search
    }

    override fun needInjectLoadingView(): Boolean {
        return true
    }

    override fun initData() {
        super.initData()
        mViewModel.initData()
    }

    override fun initView() {
        super.initView()
        // Text alignment follows isUy(): right-aligned when it is true, left-aligned otherwise.
        etInput.setGravity(if (isUy()) Gravity.CENTER_VERTICAL or Gravity.RIGHT else Gravity.CENTER_VERTICAL or Gravity.LEFT)
        changeStatusBarDarkMode(true)
        searchKeyList = intent.getStringExtra("searchKeyList") ?: ""
        // An empty extra still yields one item, since "".split(",") returns a single empty string.
        textSwitcher.setTextSwitcherData(searchKeyList.split(","))
        searchKey = intent.getStringExtra("searchKey") ?: ""
        // Hint rotation interval in milliseconds, defaulting to 4000 when the extra is missing.
        textSwitcher.setSwitchInt(intent.getLongExtra("switchInt", 4000))
        ivBack.singleClick {
            onBackPressed()
        }
        // Only one of the two clear buttons is shown at a time (see afterTextChanged), but both
        // get the same handler.
        arrayOf(ivClearInputLeft, ivClearInputRight).forEach {
            it.singleClick {
                etInput.setText("")
            }
        }
        etInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                s?.let {
                    // The rotating hint acts as a placeholder: it is hidden while text is present,
                    // and its flipping is stopped or restarted to match.
                    textSwitcher.visibility = if (it.isNotEmpty()) {
                        View.INVISIBLE
                    } else {
                        View.VISIBLE
                    }
                    // Which clear button is toggled depends on isUy(); the other one is left
                    // untouched.
                    if (isUy()) ivClearInputLeft.visibility = if (it.isNotEmpty())View.VISIBLE else View.GONE else ivClearInputRight.visibility = if (it.isNotEmpty())View.VISIBLE else View.GONE

                    if (textSwitcher.visibility == View.INVISIBLE) {
                        textSwitcher.stopFlipping()
                    } else {
                        textSwitcher.startFlipping()
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        // Only the search action is consumed; returning false leaves other actions to the default
        // handling.
        etInput.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                hideInput()
                etInput.clearFocus()
                // A blank field falls back to the keyword currently shown in the rotating hint, so
                // submitting nothing searches that hint.
                if (etInput.text.toString().isEmpty()) {
                    etInput.setText(textSwitcher.getCurrentText())
                    executeSearch()
                } else {
                    executeSearch()
                }
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }
        // Same fallback as the keyboard search action, but without hiding the keyboard or clearing
        // focus.
        tvSearch.singleClick {
            if (etInput.text.toString().isEmpty()) {
                etInput.setText(textSwitcher.getCurrentText())
                executeSearch()
            } else {
                executeSearch()
            }
        }
        // Setting the text fires afterTextChanged, so the hint and clear buttons already match the
        // start key.
        etInput.setText(searchKey)
        // A recreated page gets its fragments back from the fragment manager and adds none.
        searchFragment = supportFragmentManager.fragments.filterIsInstance<SearchFragment>().firstOrNull()
        searchResultParentFragment = supportFragmentManager.fragments.filterIsInstance<SearchResultParentFragment>().firstOrNull()
        // Returning here also skips showSoftInput, so a recreated page does not reopen the
        // keyboard.
        if (searchFragment != null || searchResultParentFragment != null) return
        val ft = supportFragmentManager.beginTransaction()
        // No start key shows suggestions and opens the keyboard; a start key goes straight to
        // results, which receive it as their first query.
        if (searchKey.isEmpty()) {
            searchFragment = SearchFragment.newInstance(searchKeyList)
            ft.add(R.id.mFrameLayout, searchFragment!!)
                .commitAllowingStateLoss()
            showSoftInput()
        } else {
            searchResultParentFragment = SearchResultParentFragment.newInstance(searchKey, searchKeyList)
            ft.add(R.id.mFrameLayout, searchResultParentFragment!!)
                .commitAllowingStateLoss()
        }
    }

    override fun initObserver() {
        super.initObserver()
        // A history item tapped elsewhere posts its text on this channel; it is put in the field
        // and searched as if typed.
        LiveEventBus.get("search_history_click", String::class.java).observe(this, Observer<String> {
            etInput.setText(it)
            executeSearch()
        })
    }

    companion object {
        /**
         * 启动搜索-页面
         *
         * @param context 上下文
         * @param searchKey 搜索关键字
         * @param searchKeyList 热门搜索关键字
         * @param switchInt 轮播时间间隔
         */
        fun startActivity(context: Context?, searchKey: String, searchKeyList: String, switchInt: Long = 4000) {
            // A null context launches nothing.
            context?.let {
                val intent = Intent(context, SearchActivity::class.java)
                intent.putExtra("searchKey", searchKey)
                intent.putExtra("switchInt", switchInt)
                intent.putExtra("searchKeyList", searchKeyList)
                context.startActivity(intent)
            }
        }

        const val PAGE_ID = "searchPage"
    }


    override fun viewModelClass(): Class<SearchViewModel> {
        return SearchViewModel::class.java
    }

    private fun showSoftInput() {
        // Delayed 100 ms before requesting the keyboard, then the cursor is moved to the end of
        // any existing text.
        etInput.postDelayed({
            etInput.showSoftInput()
            etInput.setSelection(etInput.text.toString().length)
        }, 100L)
    }

    private fun executeSearch() {
        // Whitespace-only input is rejected with a toast. The trimmed text is stored as history,
        // while the result fragment receives the untrimmed text.
        if (etInput.text.toString().trim().isEmpty()) {
            ToastUtils.showToast(this, this.getStringCompat(R.string.please_input_search_word_text))
            return
        }
        mViewModel.insertSearchHistory(etInput.text.toString().trim())
        showSearchResultPage()
    }

    private fun showSearchResultPage() {
        val ft = supportFragmentManager.beginTransaction()
        // First search: the result fragment is created with the query and added over the hidden
        // suggestion fragment in one transaction.
        if (searchResultParentFragment == null) {
            searchResultParentFragment = SearchResultParentFragment.newInstance(etInput.text.toString(), searchKeyList)
            ft.add(R.id.mFrameLayout, searchResultParentFragment!!)
            searchFragment?.let {
                ft.hide(it)
            }
            ft.commitAllowingStateLoss()
        } else {
            searchResultParentFragment?.let {
                // Later searches commit a transaction only if a back press hid the results; in
                // both cases the existing fragment is told to search the new text.
                if (it.isHidden) {
                    ft.show(it)
                    searchFragment?.let { f ->
                        ft.hide(f)
                    }
                    ft.commitAllowingStateLoss()
                }
            }
            searchResultParentFragment?.search(etInput.text.toString())
        }
    }

    override fun onBackPressed() {
        try {
            // Back first returns from results to suggestions; the activity's own back runs only
            // when results are absent, not added, or already hidden.
            searchResultParentFragment?.let { item ->
                if (!(item.isAdded) || item.isHidden) {
                    super.onBackPressed()
                } else {
                    var needInitData = false
                    val ft = supportFragmentManager.beginTransaction()
                    ft.hide(item)
                    searchFragment?.let {
                        ft.show(it)
                    } ?: run {
                        // If suggestions were never created (page opened with a start key), they
                        // are added now. initData is called only on a reused fragment, not on one
                        // newly added here.
                        searchFragment = SearchFragment.newInstance(searchKeyList)
                        ft.add(R.id.mFrameLayout, searchFragment!!)
                        needInitData = true
                    }
                    ft.commitAllowingStateLoss()
                    showSoftInput()
                    if (!needInitData) searchFragment?.initData()
                    return
                }
            } ?: run {
                super.onBackPressed()
            }
        } catch (e: Exception) {
            // Any exception from the fragment transactions ends the page instead of propagating.
            finish()
        }
    }

    override fun providePageStateContainer(): View? {
        // Container the base class uses for its page states, which needInjectLoadingView switches
        // on.
        return cslContainer
    }

    override fun pageStateErrorRetryAction() {
        super.pageStateErrorRetryAction()
        // Retrying after an error re-runs the view model's initial load.
        initData()
    }

    override fun finish() {
        super.finish()
        // The keyboard is hidden as the page closes, after the base finish call.
        hideInput()
    }

    private fun hideInput() {
        val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // peekDecorView returns null before the window has a view; in that case there is nothing
        // to hide.
        val v = window.peekDecorView()
        if (null != v) {
            inputManager.hideSoftInputFromWindow(v.windowToken, 0)
        }
    }

    /**
     * 判断点击区域，只有点击区域外才隐藏软键盘
     */
    private fun isShouldHideInput(v: View?, event: MotionEvent): Boolean {
        if (v != null && v is EditText) {
            val location = intArrayOf(0, 0)
            v.getLocationInWindow(location)
            val left = location[0]
            val top = location[1]
            val bottom = top + v.getHeight()
            val right = left + v.getWidth()
            // True only when a focused EditText is touched outside its bounds in window
            // coordinates; because the comparisons are strict, the exact edges count as outside.
            return !(event.x > left && event.x < right && event.y > top && event.y < bottom)
        } else {
            return false
        }
    }

    override fun dispatchTouchEvent(motionEvent: MotionEvent): Boolean {
        return if (hideInputOutside()){
            // Checked only on ACTION_UP, so a tap outside the field hides the keyboard once per
            // gesture; the event is passed on in every case.
            if (motionEvent.action == MotionEvent.ACTION_UP) {
                val v = currentFocus
                if (isShouldHideInput(v, motionEvent)) {
                    hideInput()
                    v!!.clearFocus()
                }
            }
            super.dispatchTouchEvent(motionEvent)
        } else {
            super.dispatchTouchEvent(motionEvent)
        }
    }

    // Fixed to true, so hiding the keyboard on an outside tap is always active.
    private fun hideInputOutside(): Boolean = true

    override fun onResume() {
        super.onResume()
        // onPageStart and onPageEnd bracket each visible period; on pause a page-visit event is
        // also sent with the base class's entry time and the current time.
        ReportDataHelper.onPageStart(PAGE_ID)
    }

    override fun onPause() {
        super.onPause()
        ReportDataHelper.onPageEnd(PAGE_ID)
        ReportDataHelper.reportEvent(
            "eventPageVisit",
            PageLeaveReportData(
                PAGE_ID,
                "搜索页面",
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
