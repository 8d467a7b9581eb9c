// Part of the back-end replacement (see SadaServer.kt): search by name over the albums, dramas and novels
// of the other areas, page by page; rank lists by use; hot words (the most searched first).
package com.example.sadas.server

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

object SearchRoutes : Routes {
    private class Media(val kind: String, val id: String, val name: String, val description: String, val tags: String = "") {
        val score get() = TemplateRoutes.score(kind, id)

        fun json() = mapOf("id" to id, "name" to name, "description" to description, "tags" to tags,
            "playCount" to score.toString(), "posterUrl" to StaticRoutes.urlOf("img/${kind}_$id.png"))
    }

    /** Keyword -> searches that found something. */
    private val searches = ConcurrentHashMap<String, AtomicInteger>()
    private val keys = mapOf(1 to "albums", 2 to "dramas", 3 to "novels")

    private fun media(type: Int): List<Media> = when (type) {
        1 -> AudioRoutes.albums.map { Media("album", it.id, it.name, it.description) }
        2 -> DramaRoutes.dramas.map { Media("drama", it.id, it.name, it.desc) }
        else -> NovelRoutes.novels.map { Media("novel", it.id, it.name, it.description, it.tags) }
    }

    /** Type 0: every type; else that one. */
    private fun types(call: Call) = call.intParam("type").let { if (it == 0) keys.keys.toList() else listOf(it) }

    override fun install(server: SadaServer) {
        server.get("/search/list") { call ->
            val keyword = call.param("keyword").orEmpty().trim()
            if (keyword.isEmpty()) throw ApiError(400, "请输入搜索内容")
            val size = call.intParam("pageSize", 10)
            val page = call.intParam("page", 1)
            val result = types(call).associate { type ->
                keys[type] to media(type).filter { it.name.contains(keyword, true) }.drop((page - 1) * size).take(size).map { it.json() }
            }
            if (page == 1 && ',' !in keyword && result.values.any { it.isNotEmpty() }) searches.getOrPut(keyword) { AtomicInteger() }.incrementAndGet()
            result
        }
        server.get("/search/rank") { call ->
            types(call).associate { type -> keys[type] to media(type).sortedByDescending { it.score }.take(10).map { it.json() } }
        }
        server.get("/search/hotWords") {
            val seed = SadaServer.seed.getAsJsonObject("search")
            val words = seed.getAsJsonArray("hotWords").map { it.asString } + searches.keys
            mapOf("records" to words.distinct().sortedByDescending { searches[it]?.get() ?: 0 }.take(8).joinToString(","),
                "switchInt" to seed["switchInt"].asInt)
        }
    }
}
