/*
 * Backs the feedback screens: uploads each picked picture on its own, submits the text with the
 * uploaded paths, and loads past feedback. Each upload reports with the same FeedBackPicShowEntity
 * it started with, on picInfo with the server path or on picUploadFail, so the screen can match
 * results to pictures even when uploads finish out of order.
 */
package com.example.sadas.ui.feedback

import androidx.lifecycle.MutableLiveData
import com.example.sadas.SadaApplication
import com.example.sadas.api.RetrofitClient
import com.example.sadas.api.domain.FeedBackHistoryItem
import com.example.sadas.base.BaseViewModel
import com.example.sadas.brvah.provider.FeedBackPicShowEntity
import com.example.sadas.ext.showToast
import com.example.sadas.loadsir.LoadContentStatus
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import java.io.File

/** A picture's upload: [relPath] is the uploaded path that the feedback sends. */
class PicUploadResult(val feedBackPicShowEntity: FeedBackPicShowEntity?, val relPath: String?)

class ProblemFeedbackViewModel : BaseViewModel() {
    // Set (not posted) on the main thread, so two results close together are both delivered.
    val picInfo = MutableLiveData<PicUploadResult>()
    val picUploadFail = MutableLiveData<FeedBackPicShowEntity>()
    val submitResult = MutableLiveData<Boolean>()
    val feedbackHistory = MutableLiveData<List<FeedBackHistoryItem>>()

    fun upLoadPicInfo(localPath: String, entity: FeedBackPicShowEntity) {
        launch({
            val file = File(localPath)
            val part = MultipartBody.Part.createFormData(
                "file", file.name, RequestBody.create(MediaType.parse("image/*"), file)
            )
            val uploaded = RetrofitClient.API_SERVICE.uploadImage(part).apiData()
            picInfo.value = PicUploadResult(entity, uploaded.path)
        }, {
            picUploadFail.value = entity
        })
    }

    /** [images]: the uploaded paths joined by commas, or "". */
    fun submitFeedback(content: String, images: String, contact: String) {
        // The loading overlay is hidden again in both branches; submitResult is set only on
        // success, and a failure shows the error's message as a toast.
        changeLoadingShow(true)
        launch({
            RetrofitClient.API_SERVICE.submitFeedback(content, images, contact).apiData()
            changeLoadingShow(false)
            submitResult.value = true
        }, {
            changeLoadingShow(false)
            SadaApplication.application.showToast(it.message)
        })
    }

    fun loadFeedbackHistory() {
        loadContentStatus.value = LoadContentStatus.DEFAULT_LOADING
        launch({
            feedbackHistory.value = RetrofitClient.API_SERVICE.getFeedbackHistory().apiData()
            loadContentStatus.value = LoadContentStatus.SUCCESS
        }, {
            loadContentStatus.value = LoadContentStatus.ERROR
        })
    }
}
