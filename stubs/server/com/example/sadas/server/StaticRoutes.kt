// Part of the back-end replacement (see SadaServer.kt): uploaded files and placeholder images.
package com.example.sadas.server

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO

object StaticRoutes : Routes {

    private val files = ConcurrentHashMap<String, ByteArray>()
    private val nextFileId = AtomicInteger(1)

    /** The URL of a path that this server serves, e.g. "files/3". */
    fun urlOf(path: String) = SadaServer.BASE_URL + path

    /** The uploaded file at [path] ("files/<id>"), or null. */
    fun file(path: String): ByteArray? = files[path.removePrefix("/").removePrefix("files/")]

    override fun install(server: SadaServer) {
        // A file upload: answers the path to send back later and the URL it is served at.
        server.post("/upload/image") { call ->
            val part = call.parts.firstOrNull { it.fileName != null } ?: throw ApiError(400, "no file")
            if (part.bytes.isEmpty()) throw ApiError(400, "empty file")
            val id = nextFileId.getAndIncrement().toString()
            files[id] = part.bytes
            mapOf("path" to "files/$id", "url" to urlOf("files/$id"))
        }
        server.getUnder("/files/") { call ->
            RawBody("application/octet-stream", file(call.path) ?: throw ApiError(404, "no such file"))
        }
        // /img/<name>.png: a plain placeholder picture, one solid colour per name.
        server.getUnder("/img/") { call -> RawBody("image/png", placeholderPng(call.path)) }
    }

    private fun placeholderPng(name: String): ByteArray {
        val image = BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB)
        val graphics = image.createGraphics()
        graphics.color = Color.getHSBColor((name.hashCode() and 0xff) / 255f, 0.45f, 0.85f)
        graphics.fillRect(0, 0, image.width, image.height)
        graphics.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
}
