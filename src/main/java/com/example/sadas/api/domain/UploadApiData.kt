package com.example.sadas.api.domain

/** An uploaded file: [path] is what later requests send, [url] where it is served. */
data class UploadApiData(
    val path: String? = null,
    val url: String? = null
)
