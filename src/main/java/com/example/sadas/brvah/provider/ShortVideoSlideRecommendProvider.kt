/*
 * Binds a short-video carousel row: a looping banner of cover images on top, and a header that
 * shows the blurred cover, name and tag chips of whichever page is selected. convert first
 * configures and fills the BannerViewPager, then registers a page-change callback that redraws the
 * header, and calls that callback once for page 0 so the header is filled at bind time. Page
 * positions are turned into list indexes with BannerUtils.getRealPosition and
 * shortVideoMediaList's size, both for the header and for the click report data. Clicks are not
 * handled here but passed out through videoMediaClick.
 */
package com.example.sadas.brvah.provider

import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.viewpager2.widget.ViewPager2

import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.example.sadas.R
import com.example.sadas.entity.VideoMediaInfo
import com.example.sadas.ext.getColorCompat
import com.example.sadas.ext.getScreenWidth
import com.example.sadas.ext.singleClick
import com.example.sadas.report_data.entity.TemplateReportData
import com.example.sadas.transformer.MediaSlideRecommendTransformer
import com.example.sadas.utils.ImageOptions
import com.example.sadas.utils.dpToPx
import com.example.sadas.utils.loadImage
import com.example.sadas.view.SadaTextView
import com.zhpan.bannerview.BannerViewPager
import com.zhpan.bannerview.BaseBannerAdapter
import com.zhpan.bannerview.utils.BannerUtils

/**
 * Item provider for view type 8. pageId and the template's instanceName are copied into every
 * click's TemplateReportData.
 */
class ShortVideoSlideRecommendProvider(
    val videoMediaClick: (VideoMediaInfo, TemplateReportData) -> Unit,
    val pageId: String,
    override val itemViewType: Int = 8,
    override val layoutId: Int = R.layout.template_short_video_slide_recommend
) : BaseItemProvider<TemplateShortVideoSlideRecommend>() {
    /**
     * Runs on every bind of a row, so all header views are reset or rewritten from templateItem
     * rather than kept from an earlier item.
     */
    override fun convert(
        helper: BaseViewHolder,
        templateItem: TemplateShortVideoSlideRecommend
    ) {
        // Clears tag chips left by a previous bind of this recycled row before the callback adds
        // new ones.
        helper.itemView.findViewById<LinearLayout>(R.id.llCurrentMediaType).removeAllViews()
        val bannerViewPager = helper.getView<BannerViewPager<VideoMediaInfo>>(R.id.bvpShortVideoSlideRecommendBanner)
            .apply {
                // The width of the neighbouring pages left visible at the sides is 31.5% of the
                // screen width, for example 1080 px gives 340 px (340.2 truncated by toInt).
                setRevealWidth((this@ShortVideoSlideRecommendProvider.context.getScreenWidth() * 0.315F).toInt())
                setPageTransformer(MediaSlideRecommendTransformer())
                // Each page is a cover image with 8dp rounded corners, taken from the list given
                // to create below.
                setAdapter(object : BaseBannerAdapter<VideoMediaInfo>() {
                    override fun bindData(
                        holder: com.zhpan.bannerview.BaseViewHolder<VideoMediaInfo>,
                        data: VideoMediaInfo,
                        position: Int,
                        pageSize: Int
                    ) {
                        holder.itemView.findViewById<ImageView>(R.id.ivBannerImage)
                            .loadImage(
                                data.imageUrl,
                                ImageOptions().apply { cornersRadius = 8F.dpToPx().toInt() }
                            )
                        // The report position is the list index, not the raw pager position, so it
                        // matches the item's place in shortVideoMediaList; "5" is passed as a
                        // fixed value.
                        holder.itemView.singleClick {
                            videoMediaClick.invoke(
                                data,
                                TemplateReportData(
                                    pageId,
                                    templateItem.instanceName,
                                    "5",
                                    BannerUtils.getRealPosition(
                                        position,
                                        templateItem.shortVideoMediaList.size
                                    ).toString(),
                                    data.jumpType,
                                    data.dramaNameCn
                                )
                            )
                        }
                    }

                    override fun getLayoutId(viewType: Int): Int {
                        return R.layout.item_media_slide_recommend
                    }
                })
                // Supplies the pages; this must come after setAdapter and the other settings
                // above, which it relies on.
                create(templateItem.shortVideoMediaList)
            }
        // Keeps the header in step with the pager: on each selection it loads the blurred cover,
        // sets the name and rebuilds the tag chips.
        val callback = object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // getOrNull below means an index outside the list gives a null image URL and name
                // instead of an exception.
                val realPosition = BannerUtils.getRealPosition(
                    position,
                    templateItem.shortVideoMediaList.size
                )
                helper.itemView.findViewById<ImageView>(R.id.ivCurrentShortVideoBlurImage)
                    .loadImage(
                        templateItem.shortVideoMediaList.getOrNull(realPosition)?.imageUrl,
                        ImageOptions().apply { blur = true }
                    )
                helper.itemView.findViewById<SadaTextView>(R.id.tvCurrentShortVideoName).text =
                    templateItem.shortVideoMediaList.getOrNull(realPosition)?.name
                // tagNames is treated as one comma-separated string, and a missing item or null
                // tags becomes "".
                templateItem.shortVideoMediaList.getOrNull(realPosition)?.tagNames.orEmpty()
                    .also {
                        // With no tags the chip row is hidden instead of left showing old chips.
                        if (it.isEmpty()) {
                            helper.itemView.findViewById<LinearLayout>(R.id.llCurrentMediaType).visibility =
                                View.GONE
                        } else {
                            // With more than one item the chips of the previously selected page
                            // are removed before adding the new ones; with a single item only the
                            // clear at the start of convert empties the row.
                            if (templateItem.shortVideoMediaList.size > 1) {
                                helper.itemView.findViewById<LinearLayout>(R.id.llCurrentMediaType)
                                    .removeAllViews()
                            }
                            // One 9sp chip per comma-separated part, for example "a,b" gives two
                            // chips; parts are used as they are, without trimming.
                            it.split(",").forEach { tagName ->
                                SadaTextView(context).apply {
                                    text = tagName
                                    textSize = 9F
                                    setTextColor(context.getColorCompat(R.color.text_color_three))
                                    setBackgroundResource(R.drawable.shape_solid_bg_color_twenty_six_3)
                                    setPadding(
                                        5F.dpToPx().toInt(),
                                        3F.dpToPx().toInt(),
                                        5F.dpToPx().toInt(),
                                        3F.dpToPx().toInt()
                                    )
                                }.also { sadaTextView ->
                                    helper.itemView.findViewById<LinearLayout>(R.id.llCurrentMediaType)
                                        .addView(
                                            sadaTextView,
                                            LinearLayout.LayoutParams(
                                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                                ViewGroup.LayoutParams.WRAP_CONTENT
                                            ).apply {
                                                // Every chip, the first included, gets an 8dp left
                                                // margin.
                                                leftMargin = 8F.dpToPx().toInt()
                                            }
                                        )
                                }
                            }
                            helper.itemView.findViewById<LinearLayout>(R.id.llCurrentMediaType).visibility =
                                View.VISIBLE
                        }
                    }
            }
        }
        bannerViewPager.registerOnPageChangeCallback(callback)
        // Fills the header for the first item straight away instead of waiting for a page event.
        callback.onPageSelected(0)
        // Clips the blurred image to the outline of its own background drawable, so the image
        // takes that drawable's shape.
        helper.itemView.findViewById<ImageView>(R.id.ivCurrentShortVideoBlurImage).also {
            it.clipToOutline = true
            it.outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: android.graphics.Outline) {
                    ViewOutlineProvider.BACKGROUND.getOutline(view, outline)
                }
            }
        }
        // The row title comes from the template, separate from the per-page header.
        helper.itemView.findViewById<SadaTextView>(R.id.tvShortVideoSlideRecommendTitle).text =
            templateItem.shortVideoSlideRecommendTitle
    }
}
