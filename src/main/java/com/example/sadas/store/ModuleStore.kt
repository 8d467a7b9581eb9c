package com.example.sadas.store

import com.example.sadas.utils.getSpValue

/** Feature switches: comments on the play page, the short-drama module. */
val enableCommentModule: Boolean get() = getSpValue("enable_comment_module_key", true)

val enableShortVideoModule: Boolean get() = getSpValue("enable_short_video_module_key", true)

/** Whether recommendation cards on the recommend page show their VIP flags. */
val recommendIconIsShow: Boolean get() = getSpValue("recommend_icon_is_show_key", true)

/** Whether the home page shows its recommend tab (id 1) now. */
var recommend = false
