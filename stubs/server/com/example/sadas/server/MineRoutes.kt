// Part of the back-end replacement (see SadaServer.kt): the "my" page (user info, head picture, nickname,
// paid orders, top-rank switch), the message centre (messages by type and page, read state, unread counts),
// play and read history by type, and the app's latest version.
package com.example.sadas.server

import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

object MineRoutes : Routes {
    private val messages get() = SadaServer.seed.getAsJsonArray("messages").map { it.asJsonObject }
    /** Owner (see [Users.ownerOf]) -> indexes of the messages listed to it. */
    private val read = ConcurrentHashMap<String, MutableSet<Int>>()

    private fun JsonObject.str(key: String) = get(key)?.asString

    /** A seed message as the app reads it; "days" ago, at this time of day. */
    private fun messageJson(message: JsonObject) = message.deepCopy().apply {
        val time = System.currentTimeMillis() / 1000 - get("days").asLong * 86400
        addProperty("create_time", time)
        addProperty("reply_time", time)
        val album = str("album_id") ?: str("jump_value")?.takeIf { str("jump_type") == "album" }
        val drama = str("jump_value")?.takeIf { str("jump_type") == "drama" }
        addProperty("image", album?.let { StaticRoutes.urlOf("img/album_$it.png") } ?: drama?.let { StaticRoutes.urlOf("img/drama_$it.png") })
        if (str("jump_type") == "inlink") addProperty("jump_value", StaticRoutes.urlOf(str("jump_value")!!))
        str("reply_name")?.let { addProperty("reply_avatar", StaticRoutes.urlOf("img/avatar_$it.png")) }
    }

    private fun <T> List<T>.page(call: Call, size: Int): List<T> {
        val pageSize = call.intParam("pageSize", size)
        return drop((call.intParam("page", 1) - 1) * pageSize).take(pageSize)
    }

    /** The caller's history of [type] (2 albums, 3 dramas, 6 novels), last played or read first. */
    private fun history(call: Call, type: Int): List<Map<String, Any?>> = when (type) {
        2 -> synchronized(AudioRoutes) { AudioRoutes.history[Users.ownerOf(call)].orEmpty().toList() }.sortedByDescending { it.second.time }
            .map { (id, h) -> AudioRoutes.album(id).let { a -> AudioRoutes.mediaJson(a) + mapOf("subId" to h.subEpisodeId, "index" to a.episodes.indexOfFirst { it.id == h.subEpisodeId } + 1) } }
        3 -> Users.userOrNull(call)?.let { DramaRoutes.history[it.id] }.orEmpty().values.sortedByDescending { it.time }.map {
            mapOf("id" to it.videoId, "name" to DramaRoutes.drama(it.videoId).name, "imageUrl" to StaticRoutes.urlOf("img/drama_${it.videoId}.png"),
                "subId" to it.subEpisodeVideoId, "index" to it.subEpisodeVideoId.substringAfter('-').toInt(), "progress" to it.progress)
        }
        else -> NovelRoutes.progress[Users.ownerOf(call)].orEmpty().let { synchronized(it) { it.toList() } }.asReversed().map { (id, index) ->
            mapOf("id" to id, "name" to NovelRoutes.novel(id).name, "imageUrl" to StaticRoutes.urlOf("img/novel_$id.png"), "index" to index)
        }
    }

    override fun install(server: SadaServer) {
        Users.onMerge += { from, to -> read.remove(from)?.let { read.getOrPut(to) { ConcurrentHashMap.newKeySet() } += it } }
        server.get("/user/info") { call ->
            val user = Users.requireUser(call)
            mapOf("isMember" to user.isVip, "nickname" to user.nickname, "headPicUrl" to user.headPic?.let(StaticRoutes::urlOf),
                "memberExpireTime" to user.vipUntil?.toLocalDate()?.toString())
        }
        server.post("/user/headPic") { call ->
            val user = Users.requireUser(call)
            val path = call.param("path").orEmpty()
            StaticRoutes.file(path) ?: throw ApiError(400, "图片不存在")
            user.headPic = path
            StaticRoutes.urlOf(path)
        }
        server.post("/user/nickname") { call ->
            val user = Users.requireUser(call)
            val name = call.param("nickname").orEmpty().trim()
            if (name.isEmpty() || name.length > 12) throw ApiError(400, "昵称须为1到12个字")
            user.nickname = name
            true
        }
        server.get("/user/orders") { call ->
            val user = Users.requireUser(call)
            val packages = SadaServer.seed.getAsJsonArray("vipPackages").map { it.asJsonObject }
            UserRoutes.orders.filter { it.userId == user.id && it.paid }.asReversed().map { o ->
                val p = packages.first { it["id"].asInt == o.packageId }
                mapOf("orderId" to o.id, "name" to p.str("name"), "money" to p.str("money"),
                    "createTime" to SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date(o.time)))
            }
        }
        server.get("/user/topRank") { SadaServer.seed["showTopRank"].asBoolean }
        // Newest first; listing a page marks its messages read.
        server.get("/message/list") { call ->
            val type = call.intParam("type")
            val page = messages.withIndex().filter { it.value["type"].asInt == type }.sortedBy { it.value["days"].asInt }.page(call, 10)
            read.getOrPut(Users.ownerOf(call)) { ConcurrentHashMap.newKeySet() } += page.map { it.index }
            page.map { messageJson(it.value) }
        }
        server.get("/message/unread") { call ->
            val owner = Users.ownerOf(call)
            val types = messages.withIndex().filter { it.index !in read[owner].orEmpty() }.map { it.value["type"].asInt }.toSet()
            mapOf("recommend" to (1 in types), "interact" to (2 in types), "subscribe" to (3 in types), "system" to (4 in types),
                "feedback" to FeedbackRoutes.feedbacks.any { it.owner == owner && it.replyUnread })
        }
        server.get("/history/list") { call -> history(call, call.intParam("type")).page(call, 20) }
        server.get("/app/version") { SadaServer.seed["appVersion"] }
        server.get("/app/download") {
            RawBody("text/html; charset=utf-8", "<html><body>Sada ${SadaServer.seed.getAsJsonObject("appVersion").str("versionName")}</body></html>".toByteArray())
        }
    }
}
