// Part of the back-end replacement (see SadaServer.kt): novels and their chapters, where each reader
// stopped, chapter reads, and the novel shelf.
package com.example.sadas.server

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

object NovelRoutes : Routes {
    /** [chapters]: title and text of each. */
    class Novel(val id: String, val name: String, val description: String, val tags: String, val finished: Boolean, val chapters: List<List<String>>)

    val novels: List<Novel> by lazy { SadaServer.gson.fromJson(SadaServer.seed["novels"], Array<Novel>::class.java).toList() }

    /** Novel id -> chapters read. */
    val reads = ConcurrentHashMap<String, AtomicInteger>()
    /** Owner (see [Users.ownerOf]) -> novel id -> the chapter where the reading stopped, last read last. */
    val progress = ConcurrentHashMap<String, MutableMap<String, Int>>()
    /** User id -> novel ids on the shelf, oldest first. */
    val shelves = ConcurrentHashMap<String, MutableList<String>>()

    fun novel(id: String?) = novels.firstOrNull { it.id == id } ?: throw ApiError(404, "小说不存在")

    private fun readMap(): MutableMap<String, Int> = Collections.synchronizedMap(LinkedHashMap())

    private fun shelf(call: Call) = shelves.getOrPut(Users.requireUser(call).id) { CopyOnWriteArrayList() }

    override fun install(server: SadaServer) {
        Users.onMerge += { from, to -> progress.remove(from)?.let { progress.getOrPut(to, ::readMap).putAll(it) } }
        // index 0: the chapter where the reading stopped (the first for a new reader).
        server.get("/novel/chapter") { call ->
            val novel = novel(call.param("novelId"))
            val read = progress.getOrPut(Users.ownerOf(call), ::readMap)
            val index = call.intParam("index").takeIf { it > 0 } ?: read[novel.id] ?: 1
            val (name, content) = novel.chapters.getOrNull(index - 1) ?: throw ApiError(404, "章节不存在")
            read.remove(novel.id)
            read[novel.id] = index
            reads.getOrPut(novel.id) { AtomicInteger() }.incrementAndGet()
            val onShelf = Users.userOrNull(call)?.let { shelves[it.id]?.contains(novel.id) } == true
            mapOf("novelId" to novel.id, "novelName" to novel.name, "index" to index, "total" to novel.chapters.size,
                "name" to name, "content" to content, "onShelf" to onShelf)
        }
        // Newest first; a red point on the books with chapters after where the reading stopped.
        server.get("/novel/shelf") { call ->
            val user = Users.requireUser(call)
            val size = call.intParam("pageSize", 20)
            shelf(call).asReversed().drop((call.intParam("page", 1) - 1) * size).take(size).map(::novel).map {
                mapOf("novelId" to it.id, "novelName" to it.name, "novelNameCn" to it.name, "posterUrl" to StaticRoutes.urlOf("img/novel_${it.id}.png"),
                    "isShowRedPoint" to ((progress["user:${user.id}"]?.get(it.id) ?: 0) < it.chapters.size))
            }
        }
        server.post("/novel/shelf/add") { call ->
            val id = novel(call.param("novelId")).id
            shelf(call).apply { remove(id); add(id) }
            true
        }
        server.post("/novel/shelf/delete") { call ->
            shelf(call).removeAll(call.param("ids").orEmpty().split(','))
        }
    }
}
