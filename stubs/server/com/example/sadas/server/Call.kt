// Part of the back-end replacement (see SadaServer.kt): one request and its answer.
package com.example.sadas.server

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder

class Call(private val exchange: HttpExchange) {

    private val body: ByteArray by lazy { exchange.requestBody.readBytes() }

    val query: Map<String, String> by lazy { parseForm(exchange.requestURI.rawQuery) }

    /** The fields of a form or multipart body. */
    val form: Map<String, String> by lazy {
        when {
            contentType.startsWith("application/x-www-form-urlencoded") -> parseForm(String(body))
            contentType.startsWith("multipart/") -> parts.filter { it.fileName == null }.associate { it.name to String(it.bytes) }
            else -> emptyMap()
        }
    }

    /** The parts of a multipart body. */
    val parts: List<Part> by lazy { if (contentType.startsWith("multipart/")) parseMultipart() else emptyList() }

    val path: String get() = exchange.requestURI.path

    val token: String get() = exchange.requestHeaders.getFirst("token").orEmpty()
    val deviceId: String get() = exchange.requestHeaders.getFirst("deviceId").orEmpty()

    private val contentType: String get() = exchange.requestHeaders.getFirst("Content-Type").orEmpty()

    /** A query or form parameter. */
    fun param(name: String): String? = query[name] ?: form[name]

    fun intParam(name: String, default: Int = 0): Int = param(name)?.toIntOrNull() ?: default

    fun respondJson(value: Any) = respond(200, "application/json; charset=utf-8", SadaServer.gson.toJson(value).toByteArray())

    fun respond(status: Int, contentType: String, bytes: ByteArray) {
        exchange.responseHeaders.set("Content-Type", contentType)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    class Part(val name: String, val fileName: String?, val bytes: ByteArray)

    private fun parseForm(text: String?): Map<String, String> =
        text.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val i = it.indexOf('=')
            if (i < 0) decode(it) to "" else decode(it.substring(0, i)) to decode(it.substring(i + 1))
        }

    private fun decode(s: String) = URLDecoder.decode(s, "UTF-8")

    private fun parseMultipart(): List<Part> {
        val boundary = ("--" + contentType.substringAfter("boundary=").trim('"')).toByteArray()
        val result = mutableListOf<Part>()
        var start = indexOf(body, boundary, 0)
        while (start >= 0) {
            val headerStart = start + boundary.size + 2
            val next = indexOf(body, boundary, headerStart)
            if (next < 0) break
            val headerEnd = indexOf(body, "\r\n\r\n".toByteArray(), headerStart)
            val headers = String(body, headerStart, headerEnd - headerStart)
            val disposition = headers.lines().first { it.startsWith("Content-Disposition", ignoreCase = true) }
            val name = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1).orEmpty()
            val fileName = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
            result += Part(name, fileName, body.copyOfRange(headerEnd + 4, next - 2))
            start = next
        }
        return result
    }

    private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
        outer@ for (i in from..data.size - pattern.size) {
            for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
            return i
        }
        return -1
    }
}
