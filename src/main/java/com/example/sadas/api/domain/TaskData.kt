package com.example.sadas.api.domain

/** One node of a task: its name, its points and whether it is done. */
data class TaskNodeInfo(val node: String? = null, val points: String? = null, val complete: Boolean = false)

/** A task's nodes, their points in [total], and the page to share ([url], share task only). */
data class TaskGroup(
    val list: List<TaskNodeInfo>? = null, val total: Int = 0, val complete: Boolean = false, val url: String? = null
)

/** The task centre. */
data class TaskWelfarePageData(
    val seriesSignDays: Int = 0,
    val signRemind: Boolean = false,
    val ruleUrl: String? = null,
    val signIn: Boolean = false,
    val signTask: List<TaskNodeInfo>? = null,
    val points: Int = 0,
    val weekPoints: Int = 0,
    val totalDayPoints: Int = 0,
    val albumTask: TaskGroup = TaskGroup(),
    val dramaTask: TaskGroup = TaskGroup(),
    val novelTask: TaskGroup = TaskGroup(),
    val shareTask: TaskGroup = TaskGroup(),
    val videoTask: TaskGroup = TaskGroup()
)

/** Whether points were credited ([isSend]) and how many. */
data class TaskResultInfo(val isSend: Boolean = false, val points: Int = 0)

/** The next node of a timed task: its points, its minutes and the minutes played; [complete] when none is left. */
data class TaskCurNodeInfo(
    val complete: Boolean = false, val points: Int = 0, val totalDuration: Int = 0, val playDuration: Int = 0
)

/** VIP days to exchange for points; [isEx] once exchanged today. */
data class ExchangeGiftInfo(val days: Int = 0, val name: String? = null, val points: Int = 0, val isEx: Boolean = false)

/** A points record: [change] 1 earned, 2 spent; [month] on the first record of a month. */
data class GoldRecordInfo(
    val month: String? = null, val describe: String? = null, val createTime: String? = null,
    val change: Int = 1, val num: Int = 0
)

data class ExchangePageData(
    val points: Int = 0, val exList: List<ExchangeGiftInfo> = emptyList(), val pointsDetail: List<GoldRecordInfo>? = null
)
