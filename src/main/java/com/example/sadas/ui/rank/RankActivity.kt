/*
 * Shows the rank lists. RankViewModel fetches them into rankList, the activity observes that list
 * and hands it to a RecommendListAdapter with a single rank provider. Tapping an item reports the
 * tap and opens the item's target through jumpToTarget. The list is fetched in initData, and the
 * error page's retry fetches it again.
 */
package com.example.sadas.ui.rank

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import com.example.sadas.R
import com.example.sadas.api.RetrofitClient
import com.example.sadas.base.BaseViewModel
import com.example.sadas.base.BaseVmActivity
import com.example.sadas.brvah.adapter.RecommendListAdapter
import com.example.sadas.brvah.provider.MediaTopRankListProvider
import com.example.sadas.brvah.provider.TemplateTopRank
import com.example.sadas.ext.singleClick
import com.example.sadas.ui.message_center.jumpToTarget

/**
 * Holds the rank list for RankActivity and loads it through loadPage.
 */
class RankViewModel : BaseViewModel() {
    val rankList = MutableLiveData<List<TemplateTopRank>>()

    fun loadRankList() = loadPage(rankList) { RetrofitClient.API_SERVICE.getRankList().apiData() }
}

/** The rank lists (audio books, dramas, novels); each item opens its target. */
class RankActivity : BaseVmActivity<RankViewModel>() {
    /**
     * The adapter has only the rank provider; its taps are reported as "eventClickRecommend" under
     * PAGE_ID, and the item's jumpType and jumpValue choose the page that opens.
     */
    private val adapter = RecommendListAdapter(listOf(MediaTopRankListProvider(PAGE_ID) { media, reportData ->
        jumpToTarget(this, media.jumpType, media.jumpValue, PAGE_ID, media, "eventClickRecommend", reportData)
    }))

    override fun layoutRes() = R.layout.activity_media_list

    override fun viewModelClass() = RankViewModel::class.java

    override fun initView() {
        // The title comes from a string resource rather than from the layout.
        findViewById<TextView>(R.id.tvTitle).setText(R.string.top_rank_list_text)
        findViewById<RecyclerView>(R.id.rvMediaList).adapter = adapter
    }

    override fun initListener() {
        // The back icon closes the page.
        findViewById<View>(R.id.ivBack).singleClick { finish() }
    }

    override fun initObserver() {
        mViewModel.rankList.observe(this) { adapter.setList(it) }
    }

    override fun providePageStateContainer(): View = findViewById(R.id.rvMediaList)

    /**
     * The error page's retry runs the same fetch as the first load.
     */
    override fun pageStateErrorRetryAction() = initData()

    override fun initData() = mViewModel.loadRankList()

    companion object {
        const val PAGE_ID = "rankPage"

        fun startActivity(context: Context?) {
            context?.startActivity(Intent(context, RankActivity::class.java))
        }
    }
}
