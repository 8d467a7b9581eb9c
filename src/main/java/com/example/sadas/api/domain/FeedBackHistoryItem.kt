package com.example.sadas.api.domain

/** One sent feedback with the service's reply; the image fields are comma-separated URLs. */
data class FeedBackHistoryItem(
    val content: String? = null,
    val images: String? = null,
    val create_time: String? = null,
    val reply: String? = null,
    val reply_images: String? = null,
    val reply_time: String? = null,
    val url: String? = null
)
