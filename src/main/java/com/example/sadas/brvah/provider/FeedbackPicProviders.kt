/*
 * Builds the picture row of a feedback form from two kinds of cell, told apart by itemType 1 or 2
 * and drawn by the provider with the same view type. The select cell passes taps to a callback.
 * Each chosen picture loads its file with rounded corners and starts under the upload overlay with
 * a spinner. Upload results arrive later as partial-update payloads: success hides the overlay,
 * and fail swaps the spinner for a failure text.
 */
package com.example.sadas.brvah.provider

import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.example.sadas.R
import com.example.sadas.ext.singleClick
import com.example.sadas.utils.ImageOptions
import com.example.sadas.utils.dpToPx
import com.example.sadas.utils.loadImage
import java.io.File

/**
 * Each entity's itemType must equal its provider's itemViewType, or the adapter finds no provider
 * for the item.
 */
private const val PIC_SELECT_TYPE = 1
private const val PIC_SHOW_TYPE = 2

/** The "add a picture" cell of the feedback picture row. */
class FeedBackPicSelectEntity : MultiItemEntity {
    override val itemType = PIC_SELECT_TYPE
}

/** A chosen picture; compared by identity, so two picks of one file stay two pictures. */
class FeedBackPicShowEntity(val picPath: String) : MultiItemEntity {
    override val itemType = PIC_SHOW_TYPE
}

class FeedbackPicSelectProvider(private val onClick: () -> Unit) : BaseItemProvider<Any>() {
    override val itemViewType = PIC_SELECT_TYPE
    override val layoutId = R.layout.item_feedback_pic_select

    override fun convert(helper: BaseViewHolder, item: Any) {
        helper.itemView.singleClick { onClick() }
    }
}

/** A chosen picture: covered by the upload state until the "upload success" payload arrives. */
class FeedbackPicShowProvider(private val onDelete: (FeedBackPicShowEntity) -> Unit) : BaseItemProvider<Any>() {
    override val itemViewType = PIC_SHOW_TYPE
    override val layoutId = R.layout.item_feedback_pic_show

    override fun convert(helper: BaseViewHolder, item: Any) {
        // An item that is not a FeedBackPicShowEntity throws ClassCastException here.
        item as FeedBackPicShowEntity
        helper.getView<ImageView>(R.id.ivPic)
            .loadImage(File(item.picPath), ImageOptions().apply { setCornersRadius(10f.dpToPx().toInt()) })
        // Every full bind shows the overlay with the spinner; only a payload update clears it.
        showUploadState(helper, uploading = true)
        helper.getView<ImageView>(R.id.ivDelete).singleClick { onDelete(item) }
    }

    /**
     * Payload binds leave the image and delete button as they are. A payload list with neither
     * string changes nothing, and success wins when both are present.
     */
    override fun convert(helper: BaseViewHolder, item: Any, payloads: List<Any>) {
        when {
            "upload success" in payloads -> helper.getView<ConstraintLayout>(R.id.clUpload).visibility = View.GONE
            "upload fail" in payloads -> showUploadState(helper, uploading = false)
        }
    }

    private fun showUploadState(helper: BaseViewHolder, uploading: Boolean) {
        helper.getView<ConstraintLayout>(R.id.clUpload).visibility = View.VISIBLE
        helper.getView<View>(R.id.pbUpload).isVisible = uploading
        helper.getView<View>(R.id.tvUploadFail).isVisible = !uploading
    }
}
