// Part of the back-end replacement (see SadaServer.kt): the help centre and the user's feedback.
package com.example.sadas.server

import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

object FeedbackRoutes : Routes {

    class Feedback(
        val id: Int,
        var owner: String,
        val content: String,
        val images: List<String>,
        val contact: String,
        val createTime: String
    ) {
        var reply: String? = null
        var replyImages: List<String> = emptyList()
        var replyTime: String? = null
        var url: String? = null
        /** A reply the owner has not seen yet. */
        var replyUnread = false
    }

    val feedbacks = CopyOnWriteArrayList<Feedback>()
    private val nextId = AtomicInteger(1)

    private val categories get() = SadaServer.seed.getAsJsonArray("helpCategories").map { it.asJsonObject }

    /** The owner of a guest's or a user's data. */
    fun ownerOf(call: Call) = Users.ownerOf(call)

    /** The service's reply to feedback [id]. */
    fun reply(id: Int, text: String, images: List<String> = emptyList(), url: String? = null) {
        val feedback = feedbacks.first { it.id == id }
        feedback.reply = text
        feedback.replyImages = images
        feedback.url = url
        feedback.replyTime = now()
        feedback.replyUnread = true
    }

    override fun install(server: SadaServer) {
        Users.onMerge += { from, to -> feedbacks.filter { it.owner == from }.forEach { it.owner = to } }
        server.get("/help/categories") { categories.map { categoryJson(it) } }
        server.get("/help/questions") { call ->
            val id = call.intParam("typeId")
            val category = categories.firstOrNull { it["id"].asInt == id } ?: throw ApiError(404, "no such category")
            categoryJson(category)["problems"]
        }
        // A question's answer page.
        server.get("/help/page") { call ->
            val question = categories.flatMap { it.getAsJsonArray("problems").map { p -> p.asJsonObject } }
                .firstOrNull { it["id"].asInt == call.intParam("id") } ?: throw ApiError(404, "no such question")
            RawBody("text/html; charset=utf-8", "<html><body><h3>${question["name"].asString}</h3><p>${question["answer"].asString}</p></body></html>".toByteArray())
        }
        server.post("/feedback/submit") { call ->
            val content = call.param("content").orEmpty().trim()
            if (content.isEmpty()) throw ApiError(400, "feedback is empty")
            val images = call.param("images").orEmpty().split(',').filter { it.isNotBlank() }
            images.forEach { StaticRoutes.file(it) ?: throw ApiError(400, "unknown picture $it") }
            feedbacks += Feedback(nextId.getAndIncrement(), ownerOf(call), content, images, call.param("contact").orEmpty(), now())
            true
        }
        server.get("/feedback/history") { call ->
            feedbacks.filter { it.owner == ownerOf(call) }.sortedByDescending { it.id }.map {
                it.replyUnread = false
                mapOf(
                    "content" to it.content,
                    "images" to it.images.joinToString(",") { path -> StaticRoutes.urlOf(path) },
                    "create_time" to it.createTime,
                    "reply" to it.reply,
                    "reply_images" to it.replyImages.joinToString(",") { path -> StaticRoutes.urlOf(path) },
                    "reply_time" to it.replyTime,
                    "url" to it.url
                )
            }
        }
        // The service side: answers a feedback.
        server.post("/admin/feedback/reply") { call ->
            reply(call.intParam("id"), call.param("reply").orEmpty(), call.param("images").orEmpty().split(',').filter { it.isNotBlank() }, call.param("url"))
            true
        }
    }

    private fun categoryJson(category: JsonObject) = mapOf(
        "id" to category["id"].asInt,
        "name" to category["name"].asString,
        "problems" to category.getAsJsonArray("problems").map {
            val problem = it.asJsonObject
            mapOf("name" to problem["name"].asString, "url" to StaticRoutes.urlOf("help/page?id=${problem["id"].asInt}"))
        }
    )

    private fun now() = SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date())
}
