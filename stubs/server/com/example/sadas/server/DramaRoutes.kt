// Part of the back-end replacement (see SadaServer.kt): dramas with their episodes and videos, play
// history, play counts and likes.
package com.example.sadas.server

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

object DramaRoutes : Routes {

    /** A drama of the seed: [count] episodes, the first [free] of them free, the rest charged. */
    class Drama(val id: String, val name: String, val desc: String, val count: Int, val free: Int,
                val width: Int, val height: Int, val duration: Int, val likes: Int)

    /** The last episode of a drama that a user played, and the position reached in it (ms). */
    class Watch(val videoId: String, val subEpisodeVideoId: String, val progress: Int, val time: Long)

    val dramas: List<Drama> by lazy { SadaServer.seed.getAsJsonArray("dramas").map { SadaServer.gson.fromJson(it, Drama::class.java) } }

    /** Episode id -> users who like it. */
    val likes = ConcurrentHashMap<String, MutableSet<String>>()
    /** Episode id -> plays. */
    val playCounts = ConcurrentHashMap<String, AtomicInteger>()
    /** User -> drama id -> last play. */
    val history = ConcurrentHashMap<String, MutableMap<String, Watch>>()

    fun drama(id: String?) = dramas.firstOrNull { it.id == id } ?: throw ApiError(404, "no such drama")

    /** The episode number of [subEpisodeVideoId] ("<drama id>-<number>") in [drama]. */
    private fun episode(drama: Drama, subEpisodeVideoId: String?): Int =
        subEpisodeVideoId?.takeIf { it.startsWith("${drama.id}-") }?.substringAfter('-')?.toIntOrNull()?.takeIf { it in 1..drama.count }
            ?: throw ApiError(404, "no such episode")

    /** The caller's key: a login-only request needs a valid token. */
    private fun user(call: Call) = Users.requireUser(call).id

    override fun install(server: SadaServer) {
        server.get("/drama/detail") { call ->
            val drama = drama(call.param("videoId"))
            (1..drama.count).map { episodeJson(drama, it, Users.userOrNull(call)) }
        }
        server.post("/drama/history") { call ->
            val user = user(call)
            val drama = drama(call.param("videoId"))
            val number = episode(drama, call.param("subEpisodeVideoId"))
            history.getOrPut(user) { ConcurrentHashMap() }[drama.id] =
                Watch(drama.id, "${drama.id}-$number", call.intParam("progress"), System.currentTimeMillis())
            true
        }
        server.post("/drama/play_count") { call ->
            val drama = drama(call.param("videoId"))
            playCounts.getOrPut("${drama.id}-${episode(drama, call.param("subEpisodeVideoId"))}") { AtomicInteger() }.incrementAndGet()
        }
        server.post("/drama/like") { call ->
            val user = user(call)
            val drama = drama(call.param("videoId"))
            val likers = likes.getOrPut("${drama.id}-${episode(drama, call.param("subEpisodeVideoId"))}") { ConcurrentHashMap.newKeySet() }
            if (call.param("like") == "true") likers += user else likers -= user
            drama.likes + likers.size
        }
        // /video/<episode id>.mp4: the episode's video (a small stand-in file).
        server.getUnder("/video/") { call ->
            val id = call.path.removePrefix("/video/").removeSuffix(".mp4")
            episode(drama(id.substringBefore('-')), id)
            RawBody("video/mp4", ByteArray(2048))
        }
        server.get("/drama/share") { call ->
            RawBody("text/html; charset=utf-8", "<html><body><h3>${drama(call.param("id")).name}</h3></body></html>".toByteArray())
        }
    }

    // Members see charged episodes.
    private fun episodeJson(drama: Drama, number: Int, user: Users.User?): Map<String, Any> {
        val id = "${drama.id}-$number"
        val charge = number > drama.free
        val buy = charge && user?.isVip == true
        val likers = likes[id].orEmpty()
        return mapOf(
            "videoId" to drama.id, "subEpisodeVideoId" to id, "name" to drama.name, "dramaNameCn" to drama.name,
            "dramaSubsetNameCn" to "第${number}集", "desc" to drama.desc, "index" to number, "totalCount" to drama.count,
            "poster" to StaticRoutes.urlOf("img/drama_${drama.id}.png"),
            "url" to if (charge && !buy) "" else StaticRoutes.urlOf("video/$id.mp4"),
            "shareUrl" to StaticRoutes.urlOf("drama/share?id=${drama.id}"),
            "width" to drama.width, "height" to drama.height, "duration" to drama.duration,
            "isLandscapeVideo" to (drama.width > drama.height), "viewMode" to if (charge) "charge" else "free",
            "isBuy" to buy, "liked" to (user?.id in likers), "likeCount" to drama.likes + likers.size
        )
    }
}
