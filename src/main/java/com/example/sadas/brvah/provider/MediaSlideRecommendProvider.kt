/*
 * Builds a horizontal banner of recommended media and keeps a header area in step with the page in
 * view. convert configures the BannerViewPager with a reveal width, a page transformer and an
 * adapter that binds each page image and its click. It then hands the banner the media list and
 * registers a page-change callback. That callback loads the selected media's blurred image, name
 * and type chips into views outside the banner. Banner positions are turned back into list indexes
 * with BannerUtils.getRealPosition, both in the callback and in the click reports, so the header
 * and reports match the list entry.
 */
package com.example.sadas.brvah.provider

import android.annotation.SuppressLint
import android.graphics.Outline
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.viewpager2.widget.ViewPager2

import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.example.sadas.R
import com.example.sadas.entity.MediaInfo
import com.example.sadas.ext.getColorCompat
import com.example.sadas.ext.getScreenWidth
import com.example.sadas.ext.singleClick
import com.example.sadas.report_data.entity.TemplateReportData
import com.example.sadas.transformer.MediaSlideRecommendTransformer
import com.example.sadas.utils.dpToPx
import com.example.sadas.utils.loadImage
import com.example.sadas.utils.ImageOptions
import com.example.sadas.view.SadaTextView
import com.zhpan.bannerview.BannerViewPager
import com.zhpan.bannerview.BaseBannerAdapter
import com.zhpan.bannerview.utils.BannerUtils

/**
 * Serves view type 6 by default; mediaClick gets the tapped media and its report data, with pageId
 * copied into each report.
 */
class MediaSlideRecommendProvider(
    val mediaClick: ((media: MediaInfo, reportData: TemplateReportData) -> Unit),
    val pageId: String,
    override val itemViewType: Int = 6,
    override val layoutId: Int = R.layout.template_media_slide_recommend
) :
    BaseItemProvider<TemplateMediaSlideRecommend>() {

    @SuppressLint("SetTextI18n", "CutPasteId")
    override fun convert(helper: BaseViewHolder, templateItem: TemplateMediaSlideRecommend) {
        // The chip row is emptied first, because the holder may still hold chips from an earlier
        // bind.
        helper.itemView.findViewById<LinearLayout>(R.id.llCurrentMediaType).removeAllViews()
        helper.getView<BannerViewPager<MediaInfo>>(R.id.bvpMediaSlideRecommendBanner)
            .apply {
                // The reveal width is 31.5% of the screen width, truncated to an int: a screen
                // 1080 px wide gives 340 px for the visible edges of the neighbouring pages.
                this.setRevealWidth((this@MediaSlideRecommendProvider.context.getScreenWidth() * 0.315f).toInt())
                setPageTransformer(MediaSlideRecommendTransformer())
                this.setAdapter(object : BaseBannerAdapter<MediaInfo>() {
                    override fun bindData(
                        holder: com.zhpan.bannerview.BaseViewHolder<MediaInfo>,
                        data: MediaInfo,
                        currentPosition: Int,
                        pageSize: Int
                    ) {
                        val itemView = holder.itemView
                        itemView.findViewById<ImageView>(R.id.ivBannerImage)
                            .loadImage(data.imageUrl, ImageOptions().apply {
                                cornersRadius = 8f.dpToPx().toInt()
                            })

                        // The report uses the template's instance name, the code "5" and the real
                        // list index, so a banner position beyond the list size still reports its
                        // list entry's index.
                        itemView.singleClick {
                            mediaClick.invoke(
                                data,
                                TemplateReportData(
                                    pageId,
                                    templateItem.instanceName,
                                    "5",
                                    BannerUtils.getRealPosition(
                                        currentPosition,
                                        templateItem.mediaList.size
                                    ).toString(),
                                    data.jumpType,
                                    data.albumNameCn
                                )
                            )
                        }
                    }

                    override fun getLayoutId(viewType: Int): Int {
                        return R.layout.item_media_slide_recommend
                    }
                })
                // create runs after the adapter and transformer are set, so the pages it builds
                // use them.
                create(templateItem.mediaList)
                val listener = object : ViewPager2.OnPageChangeCallback() {
                    override fun onPageSelected(position: Int) {
                        // getOrNull keeps an index outside the list from throwing; in that case
                        // the blurred image and the name receive null.
                        val realPosition =
                            BannerUtils.getRealPosition(position, templateItem.mediaList.size)
                        helper.itemView.findViewById<ImageView>(R.id.ivCurrentMediaBlurImage)
                            .loadImage(templateItem.mediaList.getOrNull(realPosition)?.imageUrl,
                                ImageOptions().apply { blur = true })
                        helper.itemView.findViewById<SadaTextView>(R.id.tvCurrentMediaName).text =
                            templateItem.mediaList.getOrNull(realPosition)?.name


                        // The chips of the page selected before go first, so a page selected
                        // again does not add its chips twice.
                        helper.itemView.findViewById<LinearLayout>(R.id.llCurrentMediaType)
                            .removeAllViews()

                        // Each comma-separated type name becomes one small chip with 5dp by 3dp
                        // padding and an 8dp left margin, so "a,b" gives two chips.
                        templateItem.mediaList.getOrNull(realPosition)?.typeName?.split(",")
                            ?.forEach { typeName ->
                                helper.itemView.findViewById<LinearLayout>(R.id.llCurrentMediaType)
                                    .addView(SadaTextView(this@MediaSlideRecommendProvider.context).apply {
                                        text = typeName
                                        textSize = 9f
                                        setTextColor(context.getColorCompat(R.color.text_color_three))
                                        setBackgroundResource(R.drawable.shape_solid_bg_color_twenty_six_3)
                                        setPadding(
                                            5f.dpToPx().toInt(),
                                            3f.dpToPx().toInt(),
                                            5f.dpToPx().toInt(),
                                            3f.dpToPx().toInt()
                                        )
                                    }, LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT
                                    ).apply { leftMargin = 8f.dpToPx().toInt() })
                            }
                    }
                }

                registerOnPageChangeCallback(listener)
                // Calling the callback by hand with 0 fills the header for the first item before
                // any page change fires.
                listener.onPageSelected(0)

                helper.itemView.findViewById<ImageView>(R.id.ivCurrentMediaBlurImage).apply {
                    clipToOutline = true
                    // Clip the blurred background to rounded corners
                    outlineProvider = object : ViewOutlineProvider() {
                        override fun getOutline(view: View, outline: Outline) {
                            // The outline is read from the view's current width and height, so the
                            // 8dp rounded corners follow the view's size.
                            outline.setRoundRect(0, 0, view.width, view.height, 8f.dpToPx())
                        }
                    }
                }

                // The section title comes from the template, not from any media entry.
                helper.itemView.findViewById<SadaTextView>(R.id.tvMediaSlideRecommendTitle).text =
                    templateItem.mediaSlideRecommendTitle
            }
    }
}
