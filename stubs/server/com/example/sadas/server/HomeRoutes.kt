// Part of the back-end replacement (see SadaServer.kt): the home page's tabs, its tip bar (login, VIP
// offer, VIP renewal by the days left) and the daily shares, newest first. Hot words: SearchRoutes.
package com.example.sadas.server

import java.time.LocalDateTime
import java.time.temporal.ChronoUnit

object HomeRoutes : Routes {
    private val home get() = SadaServer.seed.getAsJsonObject("home")

    override fun install(server: SadaServer) {
        server.get("/home/tabs") {
            val default = home["defaultTab"].asInt
            home.getAsJsonArray("tabs").map { mapOf("id" to it.asInt, "default" to (it.asInt == default)) }
        }
        server.get("/home/tipDialog") { call ->
            val user = Users.userOrNull(call)?.takeIf { it.isVip }
            val remainDay = user?.let { ChronoUnit.DAYS.between(LocalDateTime.now(), it.vipUntil).toInt() + 1 } ?: 0
            val tips = home.getAsJsonObject("tips")
            mapOf("isMember" to (user != null), "remainDay" to remainDay, "loginTipText" to tips["login"].asString,
                "payVipTipText" to tips["payVip"].asString, "renewVipText" to tips["renewVip"].asString.format(remainDay),
                "vipPackId" to SadaServer.seed.getAsJsonArray("vipPackages")[0].asJsonObject["id"].asInt)
        }
        server.get("/home/dailyShares") {
            home.getAsJsonArray("dailyShares").map { it.asJsonObject }.sortedByDescending { it["date"].asString }.map {
                mapOf("id" to it["id"].asString, "date" to it["date"].asString, "content" to it["content"].asString,
                    "imageUrl" to StaticRoutes.urlOf("img/share_${it["id"].asString}.png"))
            }
        }
    }
}
