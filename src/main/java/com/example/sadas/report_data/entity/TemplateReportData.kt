package com.example.sadas.report_data.entity

/** A tap on a recommendation card: the page, the card's block and tab code, the item's index in it, its type and name. */
data class TemplateReportData(
    val sourcePageId: String,
    val sourceLocationName: String,
    val sourceTabId: String,
    val sourceLocationIndex: String,
    val templateTypeCn: String,
    val resourceName: String
) {
    val instanceName get() = sourceLocationName
    val position get() = sourceLocationIndex
}
