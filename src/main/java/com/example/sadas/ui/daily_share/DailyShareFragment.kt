/*
 * Shows the daily shares fetched by its view model and can bring a chosen share to the top. A
 * requested id is kept in anchorId, and scrollToAnchor runs both when the request comes in and
 * each time a new list is set, so the jump happens whichever of the two comes first; once the id
 * is found it is cleared, so later list updates do not scroll again.
 */
package com.example.sadas.ui.daily_share

import android.view.View
import android.widget.ImageView
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.LinearLayoutManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.example.sadas.R
import com.example.sadas.api.RetrofitClient
import com.example.sadas.base.BaseViewModel
import com.example.sadas.base.BaseVmFragment
import com.example.sadas.utils.loadImage
import kotlinx.android.synthetic.main.fragment_daily_share.*

/** A day's sentence with its picture. */
data class DailyShareInfo(val id: String = "", val date: String = "", val content: String = "", val imageUrl: String? = null)

class DailyShareViewModel : BaseViewModel() {
    val dailyShares = MutableLiveData<List<DailyShareInfo>>()

    fun getDailyShares() = loadPage(dailyShares) { RetrofitClient.API_SERVICE.getDailyShares().apiData() }
}

/** Home tab 5 (每日分享): the daily sentences, newest first. */
class DailyShareFragment : BaseVmFragment<DailyShareViewModel>() {
    private var anchorId = ""
    private val adapter = object : BaseQuickAdapter<DailyShareInfo, BaseViewHolder>(R.layout.item_daily_share) {
        override fun convert(holder: BaseViewHolder, item: DailyShareInfo) {
            holder.setText(R.id.tvDailyShareDate, item.date).setText(R.id.tvDailyShareContent, item.content)
            holder.getView<ImageView>(R.id.ivDailyShareImage).loadImage(item.imageUrl)
        }
    }

    override fun layoutRes() = R.layout.fragment_daily_share

    override fun viewModelClass() = DailyShareViewModel::class.java

    override fun initView() {
        rvDailyShare.adapter = adapter
    }

    override fun initObserver() {
        mViewModel.dailyShares.observe(this) {
            adapter.setList(it)
            scrollToAnchor()
        }
    }

    override fun initData() = mViewModel.getDailyShares()

    override fun providePageStateContainer(): View = rvDailyShare

    override fun pageStateErrorRetryAction() = initData()

    /** Shows the share [id] at the top, at once or when the list arrives. */
    fun anchorToDailyShare(id: String) {
        anchorId = id
        scrollToAnchor()
    }

    /**
     * Looks the id up in the adapter's current data; when it is absent, because the list has not
     * arrived or holds no such id, the id is kept for the next list.
     */
    private fun scrollToAnchor() {
        val index = adapter.data.indexOfFirst { it.id == anchorId }
        if (index < 0) return
        // Cleared before scrolling so a later list does not jump back; offset 0 then places the
        // item's top at the top of the list, not just somewhere on screen.
        anchorId = ""
        (rvDailyShare.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(index, 0)
    }

    companion object {
        fun newInstance() = DailyShareFragment()
    }
}
