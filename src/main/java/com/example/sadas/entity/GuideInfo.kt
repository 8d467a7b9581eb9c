package com.example.sadas.entity

/** A one-time guide, anchored at screen point ([guideViewX], [guideViewY]) (-1 when it needs none). */
data class GuideInfo(val guideId: Int, val guideViewX: Int, val guideViewY: Int)
