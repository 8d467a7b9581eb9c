package com.example.sadas.base

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.chad.library.adapter.base.loadmore.LoadMoreStatus
import com.example.sadas.SadaApplication
import com.example.sadas.ext.showToast
import com.example.sadas.loadsir.LoadContentStatus
import com.example.sadas.utils.LogHelper
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

open class BaseViewModel : ViewModel() {
    /** The page state (loading, error, empty, ...) shown over the page's state container. */
    val loadContentStatus = MutableLiveData<LoadContentStatus>()
    val loadMoreStatus = MutableLiveData<LoadMoreStatus>()
    /** true while a pull-to-refresh load runs, false when it ends. */
    val refreshStatus = MutableLiveData<Boolean>()
    /** Drives the loading overlay of pages that ask for one (needInjectLoadingView). */
    val pageLoadingShow = MutableLiveData<Boolean>()

    fun changeLoadingShow(show: Boolean) {
        pageLoadingShow.value = show
    }

    /** Runs [block] on the main thread; a failure goes to [error]. */
    fun launch(
        block: suspend CoroutineScope.() -> Unit,
        error: (Throwable) -> Unit = { showError(it) }
    ): Job = viewModelScope.launch {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            LogHelper.e("BaseViewModel", e.toString())
            error(e)
        }
    }

    /** Shows the page loading, puts [request]'s answer into [target], then the page's success or error state. */
    fun <T> loadPage(target: MutableLiveData<T>, request: suspend () -> T) {
        loadContentStatus.value = LoadContentStatus.DEFAULT_LOADING
        launch({
            target.value = request()
            loadContentStatus.value = LoadContentStatus.SUCCESS
        }, { loadContentStatus.value = LoadContentStatus.ERROR })
    }

    private fun showError(throwable: Throwable) {
        throwable.message?.let { SadaApplication.application.showToast(it) }
    }
}
