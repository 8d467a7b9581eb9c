/*
 * Fetches the unread state in a main-thread scope and publishes it to two LiveData holders, also
 * storing the feedback flag in preferences.
 */
package com.example.sadas.utils

import androidx.lifecycle.MutableLiveData
import com.example.sadas.api.RetrofitClient
import com.example.sadas.api.domain.UnreadState
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/** The unread state of the message centre and of feedback replies, from the server. */
object UnreadMessageHelper {
    val haveUnreadMessage = MutableLiveData<UnreadState>()
    val haveFeedbackUnreadMessage = MutableLiveData<Boolean>()
    private val scope = MainScope()

    fun updateUnreadMessageState() {
        scope.launch {
            // Any failure or null result ends this update quietly and leaves the previous values
            // in place.
            val state = runCatching { RetrofitClient.API_SERVICE.getUnreadState().apiData() }.getOrNull() ?: return@launch
            putSpValue("feedback_reply_unread_key", state.feedback)
            haveUnreadMessage.value = state
            haveFeedbackUnreadMessage.value = state.feedback
        }
    }
}
