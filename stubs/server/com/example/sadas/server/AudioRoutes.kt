// Part of the back-end replacement (see SadaServer.kt): audio books. Albums and episodes (with audio
// it generates; VIP episodes are locked for others), play info and history, play counts, likes,
// collections (the audio shelf), comments, ad tips and the free ad-unlock counter.
package com.example.sadas.server

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date

object AudioRoutes : Routes {
    class Episode(val id: String, val name: String, val seconds: Int, val vip: Boolean)
    class Album(val id: String, val name: String, val description: String, val content: String, val series: List<String>, val episodes: List<Episode>)
    class Comment(val nickname: String, val content: String, val createTime: String)
    class History(val subEpisodeId: String, val playTime: Long, val time: Long = System.currentTimeMillis())

    val albums: List<Album> by lazy { SadaServer.gson.fromJson(SadaServer.seed["audioAlbums"], Array<Album>::class.java).toList() }
    private val adFreeTimes get() = SadaServer.seed["audioAdFreeTimes"].asInt

    private val playCounts = mutableMapOf<String, Long>()
    private val likes = mutableMapOf<String, MutableSet<String>>()
    /** user -> collected album ids, oldest first */
    private val collections = mutableMapOf<String, MutableList<String>>()
    private val comments = mutableMapOf<String, MutableList<Comment>>()
    /** owner -> album id -> where the owner stopped */
    val history = mutableMapOf<String, MutableMap<String, History>>()
    private val adUses = mutableMapOf<String, Int>()

    /** The caller of a login-only request, as [owner] names it. */
    private fun user(call: Call) = "user:${Users.requireUser(call).id}"

    /** Whose data: the user's, or a guest's device's. */
    private fun owner(call: Call) = Users.ownerOf(call)

    fun album(id: String?) = albums.firstOrNull { it.id == id } ?: throw ApiError(404, "专辑不存在")

    private fun episode(call: Call): Pair<Album, Episode> {
        val album = album(call.param("mediaId"))
        return album to (album.episodes.firstOrNull { it.id == call.param("subEpisodeId") } ?: throw ApiError(404, "剧集不存在"))
    }

    private fun adUsesLeft(owner: String) = adFreeTimes - (adUses[owner] ?: 0)

    /** An album as lists show it (MediaInfo). */
    fun mediaJson(album: Album, redPoint: Boolean = false) = mapOf(
        "id" to album.id, "name" to album.name, "albumNameCn" to album.name, "description" to album.description,
        "imageUrl" to StaticRoutes.urlOf("img/album_${album.id}.png"), "isShowRedPoint" to redPoint
    )

    override fun install(server: SadaServer) {
        // A guest who logs in keeps the play history and ad uses of the device.
        Users.onMerge += { from, to ->
            synchronized(this) {
                history.remove(from)?.let { history.getOrPut(to) { mutableMapOf() }.putAll(it) }
                adUses.remove(from)?.let { adUses[to] = (adUses[to] ?: 0) + it }
            }
        }
        fun get(path: String, handler: (Call) -> Any?) = server.get(path) { synchronized(this) { handler(it) } }
        fun post(path: String, handler: (Call) -> Any?) = server.post(path) { synchronized(this) { handler(it) } }

        get("/audio/album/playInfo") { call ->
            val album = album(call.param("mediaId"))
            val last = history[owner(call)]?.get(album.id)
            mapOf("albumSubsetIds" to album.episodes.map { it.id }, "albumSubsetId" to (last?.subEpisodeId ?: album.episodes.first().id), "playTime" to (last?.playTime ?: 0L))
        }
        get("/audio/album/detail") { call ->
            val album = album(call.param("mediaId"))
            mapOf(
                "id" to album.id, "name" to album.name, "description" to album.description, "content" to album.content,
                "episodes" to album.episodes.mapIndexed { i, e -> mapOf("id" to e.id, "index" to i + 1, "name" to e.name, "locked" to e.vip) },
                "series" to album.series.map { mediaJson(album(it)) }
            )
        }
        // A locked episode: 1001 while free ad unlocks are left (watch an ad), else 1002 (VIP only).
        get("/audio/episode/detail") { call ->
            val (album, e) = episode(call)
            if (e.vip && Users.userOrNull(call)?.isVip != true) throw if (adUsesLeft(owner(call)) > 0) ApiError(1001, "观看广告即可解锁本集") else ApiError(1002, "开通会员收听本集")
            mapOf(
                "id" to e.id, "index" to album.episodes.indexOf(e) + 1, "name" to e.name, "playCount" to (playCounts[e.id] ?: 0L),
                "likeCount" to (likes[e.id]?.size ?: 0), "liked" to (likes[e.id]?.contains(owner(call)) == true),
                "collected" to (collections[owner(call)]?.contains(album.id) == true),
                "imageUrlList" to listOf(1, 2).map { StaticRoutes.urlOf("img/album_${album.id}_$it.png") },
                "totalCount" to album.episodes.size, "duration" to e.seconds * 1000L, "albumNameCn" to album.name,
                "albumSubsetNameCn" to e.name, "mediaDesc" to album.description, "content" to album.content,
                "shareUrl" to StaticRoutes.urlOf("audio/share?mediaId=${album.id}"), "url" to StaticRoutes.urlOf("audio/file/${e.id}.wav")
            )
        }
        server.getUnder("/audio/file/") { call ->
            val id = call.path.substringAfterLast('/').removeSuffix(".wav")
            RawBody("audio/wav", wav(albums.flatMap { it.episodes }.firstOrNull { it.id == id }?.seconds ?: throw ApiError(404, "no such audio")))
        }
        get("/audio/adTips") { call ->
            val locked = album(call.param("mediaId")).episodes.firstOrNull { it.vip }
            mapOf("showTips" to (locked != null && adUsesLeft(owner(call)) > 0), "tips" to "看广告，免费听1集", "subsetId" to locked?.id.orEmpty(), "episodes" to "1")
        }
        // type 2 (reward ad): whether a free unlock is left; consume takes one. Other ad types are always on.
        get("/ad/switch") { call ->
            val owner = owner(call)
            when {
                call.intParam("type") != 2 -> true
                adUsesLeft(owner) <= 0 -> false
                else -> true.also { if (call.param("consume") == "true") adUses[owner] = (adUses[owner] ?: 0) + 1 }
            }
        }
        get("/audio/comment/list") { call ->
            val list = comments[album(call.param("mediaId")).id].orEmpty().asReversed()
            val size = call.intParam("pageSize", 20)
            list.drop((call.intParam("page", 1) - 1) * size).take(size)
        }
        post("/audio/comment/publish") { call ->
            val user = Users.requireUser(call)
            val content = call.param("content").orEmpty().trim()
            if (content.isEmpty()) throw ApiError(400, "评论不能为空")
            val time = SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date())
            comments.getOrPut(album(call.param("mediaId")).id) { mutableListOf() } += Comment(user.nickname, content, time)
            true
        }
        post("/audio/episode/like") { call ->
            val user = user(call)
            val users = likes.getOrPut(episode(call).second.id) { mutableSetOf() }
            if (call.param("like") == "true") users += user else users -= user
            mapOf("liked" to (user in users), "likeCount" to users.size)
        }
        post("/audio/album/collect") { call ->
            val shelf = collections.getOrPut(user(call)) { mutableListOf() }
            val id = album(call.param("mediaId")).id
            shelf -= id
            if (call.param("collect") == "true") shelf += id
            id in shelf
        }
        post("/audio/episode/play") { call ->
            val id = episode(call).second.id
            ((playCounts[id] ?: 0L) + 1).also { playCounts[id] = it }
        }
        post("/audio/history/save") { call ->
            val (album, e) = episode(call)
            history.getOrPut(owner(call)) { mutableMapOf() }[album.id] = History(e.id, call.param("playTime")?.toLongOrNull() ?: 0L)
            true
        }
        // The shelf: collected albums, newest first; a red point on those not played yet.
        get("/audio/shelf") { call ->
            val user = user(call)
            val size = call.intParam("pageSize", 20)
            collections[user].orEmpty().asReversed().drop((call.intParam("page", 1) - 1) * size).take(size)
                .map { mediaJson(album(it), history[user]?.containsKey(it) != true) }
        }
        post("/audio/shelf/delete") { call ->
            collections[user(call)]?.removeAll(call.param("ids").orEmpty().split(','))
            true
        }
    }

    /** [seconds] of a quiet tone: 8 kHz, 8-bit mono WAV. */
    private fun wav(seconds: Int): ByteArray {
        val samples = seconds * 8000
        val buffer = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put("RIFF".toByteArray()).putInt(36 + samples).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(8000).putInt(8000).putShort(1).putShort(8).put("data".toByteArray()).putInt(samples)
        repeat(samples) { buffer.put(if (it / 9 % 2 == 0) 120.toByte() else 136.toByte()) }
        return buffer.array()
    }
}
