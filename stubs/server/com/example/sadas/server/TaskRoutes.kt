// Part of the back-end replacement (see SadaServer.kt): the task centre (sign-in streak, reminder, timed
// listen/watch/read tasks paying per node reached, daily share, ad task), recommended resources, and
// the exchange of points for VIP days with the points records.
package com.example.sadas.server

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlin.math.abs

object TaskRoutes : Routes {

    private val tasks get() = SadaServer.seed.getAsJsonObject("tasks")
    private val gifts get() = SadaServer.seed.getAsJsonArray("vipGifts").map { it.asJsonObject }
    private val names = mapOf(4 to "听书", 5 to "看剧", 6 to "读书")

    /** Timed task [type]'s nodes: the minutes of a day to reach and the points paid then. */
    private fun nodes(type: Int) = tasks.getAsJsonArray("$type")?.map { it.asJsonArray[0].asInt to it.asJsonArray[1].asInt }
        ?: throw ApiError(404, "no such task")

    private fun minutes(user: Users.User?, type: Int) = user?.minutes?.get("${LocalDate.now()} $type") ?: 0

    /** The sign-in streak; it lives while the last sign-in was today or yesterday. */
    private fun streak(user: Users.User?) =
        user?.takeIf { it.lastSign?.isBefore(LocalDate.now().minusDays(1)) == false }?.signDays ?: 0

    private fun node(name: String, points: Int, complete: Boolean) = mapOf("node" to name, "points" to "$points", "complete" to complete)

    private fun group(list: List<Map<String, Any>>, url: String? = null) = mapOf(
        "list" to list, "total" to list.sumOf { (it["points"] as String).toInt() },
        "complete" to list.all { it["complete"] == true }, "url" to url
    )

    private fun timed(user: Users.User?, type: Int) =
        group(nodes(type).map { (min, points) -> node("${min}分钟", points, minutes(user, type) >= min) })

    override fun install(server: SadaServer) {
        // A guest sees the tasks with nothing done.
        server.get("/task/page") { call ->
            val user = Users.userOrNull(call)
            val today = LocalDate.now()
            val signedToday = user?.lastSign == today
            val streak = streak(user)
            // Days of the 7-day cycle done: a new cycle starts after day 7.
            val cycleDone = if (signedToday) (streak - 1) % 7 + 1 else streak % 7
            val earned = user?.records.orEmpty().filter { it.num > 0 }
            mapOf(
                "seriesSignDays" to streak,
                "signRemind" to (user?.signRemind == true),
                "ruleUrl" to StaticRoutes.urlOf("agreement?id=rule"),
                "signIn" to signedToday,
                "signTask" to tasks.getAsJsonArray("sign").mapIndexed { i, p -> node("第${i + 1}天", p.asInt, i < cycleDone) },
                "points" to (user?.points ?: 0),
                "weekPoints" to earned.filter { !it.time.toLocalDate().isBefore(today.with(DayOfWeek.MONDAY)) }.sumOf { it.num },
                "totalDayPoints" to earned.filter { it.time.toLocalDate() == today }.sumOf { it.num },
                "albumTask" to timed(user, 4),
                "dramaTask" to timed(user, 5),
                "novelTask" to timed(user, 6),
                "shareTask" to group(listOf(node("分享", tasks["share"].asInt, user?.isDoneToday("share") == true)), StaticRoutes.urlOf("agreement?id=share")),
                // No ad is ever filled here, so none is ever watched.
                "videoTask" to group(tasks.getAsJsonArray("ads").mapIndexed { i, p -> node("第${i + 1}次", p.asInt, false) })
            )
        }
        server.post("/task/sign") { call ->
            val user = Users.requireUser(call)
            synchronized(user) {
                if (user.lastSign == LocalDate.now()) return@post mapOf("isSend" to false, "points" to 0)
                user.signDays = streak(user) + 1
                user.lastSign = LocalDate.now()
                val points = tasks.getAsJsonArray("sign")[(user.signDays - 1) % 7].asInt
                user.addPoints(points, "签到")
                mapOf("isSend" to true, "points" to points)
            }
        }
        server.post("/task/remind") { call ->
            Users.requireUser(call).run {
                signRemind = !signRemind
                signRemind
            }
        }
        server.get("/task/recommend") { call ->
            tasks.getAsJsonObject("recommend")[call.param("type")]?.asString ?: throw ApiError(404, "no such type")
        }
        server.post("/task/share") { call ->
            val user = Users.requireUser(call)
            if (!user.doneToday("share")) throw ApiError(400, "今日已分享")
            tasks["share"].asInt.also { user.addPoints(it, "每日分享") }
        }
        // One more minute of a timed task; reaching a node pays its points.
        server.post("/task/reportTime") { call ->
            val user = Users.requireUser(call)
            val type = call.intParam("type")
            val nodes = nodes(type)
            val reached = user.minutes.merge("${LocalDate.now()} $type", 1, Int::plus)
            val node = nodes.firstOrNull { it.first == reached }
            node?.let { user.addPoints(it.second, "${names[type]}${it.first}分钟") }
            mapOf("isSend" to (node != null), "points" to (node?.second ?: 0))
        }
        server.get("/task/nextNode") { call ->
            val user = Users.requireUser(call)
            val type = call.intParam("type")
            val played = minutes(user, type)
            val next = nodes(type).firstOrNull { it.first > played }
            mapOf("complete" to (next == null), "points" to (next?.second ?: 0), "totalDuration" to (next?.first ?: played), "playDuration" to played)
        }
        server.get("/task/exchangePage") { call ->
            val user = Users.requireUser(call)
            var month = ""
            mapOf(
                "points" to user.points,
                "exList" to gifts.map {
                    mapOf("days" to it["days"].asInt, "name" to it["name"].asString, "points" to it["points"].asInt, "isEx" to user.isDoneToday("gift${it["days"].asInt}"))
                },
                // Newest first; the first record of each month carries the month.
                "pointsDetail" to user.records.reversed().map { r ->
                    val m = r.time.format(DateTimeFormatter.ofPattern("yyyy年M月"))
                    mapOf(
                        "month" to m.takeIf { it != month }.also { month = m },
                        "describe" to r.describe,
                        "createTime" to r.time.format(DateTimeFormatter.ofPattern("MM-dd HH:mm")),
                        "change" to if (r.num < 0) 2 else 1,
                        "num" to abs(r.num)
                    )
                }
            )
        }
        // Each gift once a day, paid with points.
        server.post("/task/exchangeVip") { call ->
            val user = Users.requireUser(call)
            val days = call.intParam("days")
            val gift = gifts.firstOrNull { it["days"].asInt == days } ?: throw ApiError(404, "no such gift")
            val cost = gift["points"].asInt
            synchronized(user) {
                if (user.isDoneToday("gift$days")) throw ApiError(400, "今日已兑换")
                if (user.points < cost) throw ApiError(400, "积分不足")
                user.doneToday("gift$days")
                user.addPoints(-cost, "兑换${gift["name"].asString}")
                user.addVipDays(days)
            }
            true
        }
    }
}
