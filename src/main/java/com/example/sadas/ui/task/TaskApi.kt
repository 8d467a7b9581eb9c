package com.example.sadas.ui.task

import com.example.sadas.api.RetrofitClient
import com.example.sadas.api.domain.TaskCurNodeInfo
import com.example.sadas.api.domain.TaskResultInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reports one minute of task [type] (4 listen, 5 watch, 6 read); [success] runs on the main thread. A failure loses that minute. */
suspend fun requestReportTime(type: Int, success: (TaskResultInfo) -> Unit) {
    val result = runCatching { RetrofitClient.API_SERVICE.reportTaskTime(type).apiData() }.getOrNull() ?: return
    withContext(Dispatchers.Main) { success(result) }
}

/** The next node of task [type]; both callbacks run on the main thread. */
suspend fun requestNextNodeInfo(type: Int, success: (TaskCurNodeInfo) -> Unit, error: (Exception) -> Unit) {
    val result = runCatching { RetrofitClient.API_SERVICE.getNextNode(type).apiData() }
    withContext(Dispatchers.Main) {
        result.onSuccess(success).onFailure { error(it as? Exception ?: Exception(it)) }
    }
}
