package com.example.sadas.api

/** The server's envelope: `{"code": 200, "msg": "...", "data": ...}`. */
class ApiResponse<T>(val code: Int = 0, val msg: String? = null, val data: T? = null) {

    fun isSuccess() = code == SUCCESS_CODE

    /** The data, or an [ApiException] when the server reports a failure. */
    @Suppress("UNCHECKED_CAST")
    fun apiData(): T {
        if (!isSuccess()) throw ApiException(code, msg)
        return data as T
    }

    /** The data, or null after [onError] when the server reports a failure or sends no data. */
    fun apiDataOrNull(onError: () -> Unit): T? {
        if (isSuccess() && data != null) return data
        onError()
        return null
    }

    companion object {
        const val SUCCESS_CODE = 200
    }
}
