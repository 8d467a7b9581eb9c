package com.example.sadas.entity

/** A message of the message centre; times in seconds. */
data class MessageInfo(
    val create_time: Long = 0,
    val title: String? = null,
    val content: String? = null,
    val is_version: Boolean? = null,
    val jump_type: String? = null,
    val jump_value: String? = null,
    val image: String? = null,
    val reply_avatar: String? = null,
    val reply_name: String? = null,
    val reply_time: Long = 0,
    val reply_content: String? = null,
    val album_id: String? = null
)
