// Part of the back-end replacement (see SadaServer.kt): the recommendation cards of each home tab, built
// from the albums, dramas and novels of the other areas, their staggered cards page by page, the
// categories and the rank lists.
package com.example.sadas.server

import com.google.gson.JsonObject

object TemplateRoutes : Routes {
    private val tabs get() = SadaServer.seed.getAsJsonObject("homeTabs")
    private val types get() = SadaServer.seed.getAsJsonArray("mediaTypes").map { it.asJsonObject }
    private val rankNames = mapOf("album" to "有声书榜", "drama" to "短剧榜", "novel" to "小说榜")

    private fun refs(spec: JsonObject?, key: String = "media") = spec?.getAsJsonArray(key)?.map { it.asString }.orEmpty()

    private fun ids(kind: String) = when (kind) {
        "album" -> AudioRoutes.albums.map { it.id }
        "drama" -> DramaRoutes.dramas.map { it.id }
        else -> NovelRoutes.novels.map { it.id }
    }

    /** How much [kind] [id] is used: an album's listeners, a drama's plays, a novel's chapter reads. */
    private fun score(kind: String, id: String): Int = when (kind) {
        "album" -> synchronized(AudioRoutes) { AudioRoutes.history.values.count { id in it } }
        "drama" -> DramaRoutes.playCounts.filterKeys { it.startsWith("$id-") }.values.sumOf { it.get() }
        else -> NovelRoutes.reads[id]?.get() ?: 0
    }

    /** [kind]'s media, most used first. */
    private fun rank(kind: String, owner: String) = ids(kind).sortedByDescending { score(kind, it) }.map { media("$kind:$it", owner) }

    private fun typeJson(type: JsonObject) = mapOf(
        "id" to type["id"].asString, "name" to type["nameCn"]?.asString, "nameCn" to type["nameCn"]?.asString,
        "imageUrl" to StaticRoutes.urlOf("img/type_${type["id"].asString}.png")
    )

    /** "<kind>:<id>" as every card reads it; [owner]'s play record in it, if any. */
    private fun media(ref: String, owner: String): Map<String, Any?> {
        val kind = ref.substringBefore(':')
        val id = ref.substringAfter(':')
        val typeNames = types.filter { ref in refs(it) }.joinToString(",") { it["nameCn"].asString }
        fun record(index: Int?, total: Int) = index?.let { mapOf("playRecordIndex" to it, "playRecordPercent" to "${it * 100 / total}%") }.orEmpty()
        val own: Map<String, Any?> = when (kind) {
            "album" -> AudioRoutes.album(id).let { a ->
                val played = synchronized(AudioRoutes) { AudioRoutes.history[owner]?.get(id) }?.let { h -> a.episodes.indexOfFirst { it.id == h.subEpisodeId } + 1 }
                AudioRoutes.mediaJson(a) + record(played, a.episodes.size) + mapOf("updateCount" to a.episodes.size,
                    "needVip" to a.episodes.any { it.vip }, "squareImageUrl" to StaticRoutes.urlOf("img/album_${id}_square.png"))
            }
            "drama" -> DramaRoutes.drama(id).let {
                mapOf("name" to it.name, "description" to it.desc, "updateCount" to it.count, "finished" to true,
                    "subscriptType" to if (it.free < it.count) 1 else 0, "imageRatio" to "3:4", "imageUrl" to StaticRoutes.urlOf("img/drama_$id.png"))
            }
            "novel" -> NovelRoutes.novel(id).let {
                record(NovelRoutes.progress[owner]?.get(id), it.chapters.size) + mapOf("name" to it.name, "description" to it.description,
                    "updateCount" to it.chapters.size, "finished" to it.finished, "imageRatio" to "3:4", "imageUrl" to StaticRoutes.urlOf("img/novel_$id.png"))
            }
            else -> mapOf("name" to id, "imageUrl" to StaticRoutes.urlOf("img/${kind}_$id.png"))
        }
        val name = own["name"]
        return mapOf("id" to id, "jumpType" to kind, "jumpValue" to id, "typeName" to typeNames, "tagNames" to typeNames,
            "playCount" to score(kind, id), "albumNameCn" to name, "dramaNameCn" to name, "novelNameCn" to name) + own +
            (if (kind == "novel") mapOf("tagNames" to NovelRoutes.novel(id).tags) else emptyMap())
    }

    /** One item of a list (staggered or full width): the media under the key each card type reads. */
    private fun item(type: Int, position: Int, media: Map<String, Any?>) =
        mapOf("type" to type, "position" to position, "media" to media, "novelMedia" to media, "videoMedia" to media)

    /** The cards of one template of the seed. */
    private fun cards(spec: JsonObject, owner: String): List<Map<String, Any?>> {
        val type = spec["type"].asInt
        val name = spec["name"]?.asString.orEmpty()
        val list = spec["rank"]?.let { rank(it.asString, owner) } ?: refs(spec).map { media(it, owner) }
        return when (type) {
            0, 9, 12, 13, 18 -> list.mapIndexed { i, m -> item(type, i, m) }
            2, 3 -> listOf(mapOf("type" to type, "typeList" to refs(spec, "types").map { id -> typeJson(types.first { it["id"].asString == id }) }))
            4 -> listOf(mapOf("type" to type, "mMediaInfo" to list.first() + ("name" to name)))
            16 -> listOf(mapOf("type" to type, "mNewUserWelfareApiData" to mapOf(
                "text" to SadaServer.seed.getAsJsonObject("newUser")["text"].asString, "url" to StaticRoutes.urlOf("img/new_user.png"))))
            else -> listOf(mapOf("type" to type, "instanceName" to name, "mediaList" to list, "mediaSlideRecommendTitle" to name,
                "shortVideoMediaList" to list, "shortVideoSlideRecommendTitle" to name))
        }
    }

    /** Page [page] of tab [tabId]'s staggered cards: every media of the tab's kind. */
    private fun staggered(tabId: String?, page: Int, size: Int, owner: String): List<Map<String, Any?>> {
        val spec = tabs.getAsJsonObject(tabId)?.getAsJsonObject("staggered") ?: return emptyList()
        val kind = spec["kind"].asString
        return ids(kind).mapIndexed { i, id -> i to id }.drop((page - 1) * size).take(size)
            .map { (i, id) -> item(spec["type"].asInt, i, media("$kind:$id", owner)) }
    }

    override fun install(server: SadaServer) {
        server.get("/home/templates") { call ->
            val tab = tabs.getAsJsonObject(call.param("tabId")) ?: throw ApiError(404, "no such tab")
            val owner = Users.ownerOf(call)
            tab.getAsJsonArray("templates").flatMap { cards(it.asJsonObject, owner) } +
                staggered(call.param("tabId"), 1, call.intParam("pageSize", 10), owner)
        }
        server.get("/home/staggered") { call ->
            staggered(call.param("tabId"), call.intParam("page", 1), call.intParam("pageSize", 10), Users.ownerOf(call))
        }
        server.get("/media/type") { call ->
            val type = types.firstOrNull { it["id"].asString == call.param("typeId") && it.has("media") } ?: throw ApiError(404, "分类不存在")
            typeJson(type) + ("mediaList" to refs(type).map { media(it, Users.ownerOf(call)) })
        }
        server.get("/rank/list") { call ->
            rankNames.map { (kind, name) -> mapOf("type" to 7, "instanceName" to name, "mediaList" to rank(kind, Users.ownerOf(call))) }
        }
    }
}
