// The back-end replacement: a small HTTP server doing the work of the app's back-end
// (the endpoints of the app's ApiService), with seed data from seed.json and in-memory state.
package com.example.sadas.server

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.Executors

/** A business failure, answered in the envelope with [code]. */
class ApiError(val code: Int, message: String) : Exception(message)

/** A request that needs a login and has no valid token: answered with HTTP 401. */
class Unauthorized : Exception("unauthorized")

/** One area's endpoints. */
interface Routes {
    fun install(server: SadaServer)
}

object SadaServer {
    const val PORT = 8881
    const val BASE_URL = "http://127.0.0.1:$PORT/"

    val gson = GsonBuilder().serializeNulls().create()

    /** The seed data: one object per area. */
    val seed: JsonObject by lazy {
        SadaServer::class.java.getResourceAsStream("/seed.json")!!.reader().use { JsonParser().parse(it).asJsonObject }
    }

    private val handlers = mutableMapOf<String, (Call) -> Any?>()
    private val prefixHandlers = mutableMapOf<String, (Call) -> Any?>()
    private var server: HttpServer? = null

    /** Every area's endpoints. */
    private val areas: List<Routes> = listOf(
        StaticRoutes,
        FeedbackRoutes,
        UserRoutes,
        TaskRoutes,
        DramaRoutes,
        AudioRoutes,
        NovelRoutes,
        TemplateRoutes,
        SearchRoutes,
        MineRoutes,
        HomeRoutes
    )

    fun get(path: String, handler: (Call) -> Any?) {
        handlers["GET $path"] = handler
    }

    fun post(path: String, handler: (Call) -> Any?) {
        handlers["POST $path"] = handler
    }

    /** A GET handler for every path under [prefix] (e.g. "/files/"). */
    fun getUnder(prefix: String, handler: (Call) -> Any?) {
        prefixHandlers["GET $prefix"] = handler
    }

    /** Starts the server once per JVM. */
    @JvmStatic
    @Synchronized
    fun start() {
        if (server != null) return
        areas.forEach { it.install(this) }
        server = HttpServer.create(InetSocketAddress("127.0.0.1", PORT), 0).apply {
            executor = Executors.newFixedThreadPool(4)
            createContext("/") { exchange ->
                try {
                    handle(exchange)
                } finally {
                    exchange.close()
                }
            }
            start()
        }
    }

    private fun handle(exchange: HttpExchange) {
        val call = Call(exchange)
        val key = "${exchange.requestMethod} ${exchange.requestURI.path}"
        val handler = handlers[key] ?: prefixHandlers.entries.firstOrNull { key.startsWith(it.key) }?.value
        try {
            when {
                handler == null -> call.respond(404, "text/plain", "not found".toByteArray())
                else -> when (val result = handler(call)) {
                    is RawBody -> call.respond(200, result.contentType, result.bytes)
                    else -> call.respondJson(mapOf("code" to 200, "msg" to "ok", "data" to result))
                }
            }
        } catch (e: Unauthorized) {
            call.respond(401, "text/plain", "unauthorized".toByteArray())
        } catch (e: ApiError) {
            call.respondJson(mapOf("code" to e.code, "msg" to e.message, "data" to null))
        } catch (e: Exception) {
            e.printStackTrace()
            call.respondJson(mapOf("code" to 500, "msg" to (e.message ?: e.toString()), "data" to null))
        }
    }

    @JvmStatic
    fun main(args: Array<String>) {
        start()
        println("server at $BASE_URL")
    }
}

/** A body sent as it is, not in the envelope. */
class RawBody(val contentType: String, val bytes: ByteArray)
