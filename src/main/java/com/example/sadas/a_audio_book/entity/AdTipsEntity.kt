/*
 * Holds a tip text, whether to show it, and subset and episode strings.
 */
package com.example.sadas.a_audio_book.entity

data class AdTipsEntity(val showTips: Boolean, val tips: String, val subsetId: String, val episodes: String)
