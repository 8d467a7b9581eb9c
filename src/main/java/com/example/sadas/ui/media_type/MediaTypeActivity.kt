/*
 * Shows the media of one category. The activity passes the category id from its intent to
 * MediaTypeViewModel, which fetches and publishes the category; the observer sets the title in the
 * user's language and fills the list. A tap on a row goes to that item's jump target and sends a
 * TemplateReportData built from this page, the title, the row's index and the item's type and
 * name.
 */
package com.example.sadas.ui.media_type

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.example.sadas.R
import com.example.sadas.api.RetrofitClient
import com.example.sadas.base.BaseViewModel
import com.example.sadas.base.BaseVmActivity
import com.example.sadas.entity.MediaInfo
import com.example.sadas.entity.MediaTypeData
import com.example.sadas.ext.singleClick
import com.example.sadas.loadsir.LoadContentStatus
import com.example.sadas.report_data.entity.TemplateReportData
import com.example.sadas.store.isUy
import com.example.sadas.ui.message_center.jumpToTarget
import com.example.sadas.utils.ImageOptions
import com.example.sadas.utils.dpToPx
import com.example.sadas.utils.loadImage

class MediaTypeViewModel : BaseViewModel() {
    val mediaTypeData = MutableLiveData<MediaTypeData>()

    /**
     * The data is set before the state, and an empty mediaList gives EMPTY instead of SUCCESS,
     * while the observer still updates the title.
     */
    fun loadMediaType(typeId: String) {
        loadContentStatus.value = LoadContentStatus.DEFAULT_LOADING
        launch({
            val data = RetrofitClient.API_SERVICE.getMediaTypeData(typeId).apiData()
            mediaTypeData.value = data
            loadContentStatus.value = if (data.mediaList.isEmpty()) LoadContentStatus.EMPTY else LoadContentStatus.SUCCESS
        }, { loadContentStatus.value = LoadContentStatus.ERROR })
    }
}

/** The media of one category; each opens its target. */
class MediaTypeActivity : BaseVmActivity<MediaTypeViewModel>() {
    private val adapter = object : BaseQuickAdapter<MediaInfo, BaseViewHolder>(R.layout.item_media_album_recommend) {
        override fun convert(holder: BaseViewHolder, item: MediaInfo) {
            // The 8 dp corner radius is converted to pixels and truncated to an Int for the image
            // options.
            holder.getView<ImageView>(R.id.iv_cover).loadImage(item.imageUrl, ImageOptions().apply { cornersRadius = 8f.dpToPx().toInt() })
            holder.setText(R.id.tv_title, item.name)
            holder.setText(R.id.tv_desc, item.description)
            // The listener is set on each bind, so a recycled row always opens the item it shows
            // now.
            holder.itemView.singleClick {
                // The report uses the activity title as block name, tab "0", and the row's
                // position found by data.indexOf at click time; with two equal items indexOf gives
                // the first one's position.
                jumpToTarget(this@MediaTypeActivity, item.jumpType, item.jumpValue, PAGE_ID, item, "eventClickRecommend",
                    TemplateReportData(PAGE_ID, title.toString(), "0", data.indexOf(item).toString(), item.jumpType, item.albumNameCn))
            }
        }
    }

    override fun layoutRes() = R.layout.activity_media_list

    override fun viewModelClass() = MediaTypeViewModel::class.java

    override fun initView() {
        findViewById<RecyclerView>(R.id.rvMediaList).adapter = adapter
    }

    override fun initListener() {
        findViewById<View>(R.id.ivBack).singleClick { finish() }
    }

    override fun initObserver() {
        mViewModel.mediaTypeData.observe(this) {
            // The Activity title is set before the list is filled, and row clicks read it for
            // their report.
            title = if (isUy()) it.name else it.nameCn
            findViewById<TextView>(R.id.tvTitle).text = title
            adapter.setList(it.mediaList)
        }
    }

    override fun providePageStateContainer(): View = findViewById(R.id.rvMediaList)

    override fun pageStateErrorRetryAction() = initData()

    override fun initData() {
        // A missing id becomes an empty string and is still requested.
        mViewModel.loadMediaType(intent.getStringExtra(MEDIA_TYPE_ID_KEY).orEmpty())
    }

    companion object {
        const val PAGE_ID = "mediaTypePage"
        private const val MEDIA_TYPE_ID_KEY = "media_type_id_key"
        private const val FROM_PAGE_ID_KEY = "from_page_id_key"
        private const val FROM_SOURCE_KEY = "from_source_key"

        /** Opens category [mediaTypeId]; [fromPageId] and [fromSource] say where from. */
        fun startActivity(context: Context?, mediaTypeId: String, fromPageId: String, fromSource: String) {
            context?.startActivity(
                Intent(context, MediaTypeActivity::class.java).putExtra(MEDIA_TYPE_ID_KEY, mediaTypeId)
                    .putExtra(FROM_PAGE_ID_KEY, fromPageId).putExtra(FROM_SOURCE_KEY, fromSource)
            )
        }
    }
}
