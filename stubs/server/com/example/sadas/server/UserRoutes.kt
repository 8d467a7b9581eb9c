// Part of the back-end replacement (see SadaServer.kt): users and their logins, points ledger and VIP
// days; login (one-tap and SMS code), new-user guide, merge of guest data, agreement pages, VIP packages
// and orders (created, never paid).
package com.example.sadas.server

import java.security.MessageDigest
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random

object Users {

    /** One change of points: [num] < 0 when spent. */
    class Record(val describe: String, val num: Int, val time: LocalDateTime = LocalDateTime.now())

    class User(val id: String, val phone: String) {
        var nickname = "用户$id"
        /** The uploaded head picture ("files/<id>"), if any. */
        var headPic: String? = null
        val records = CopyOnWriteArrayList<Record>()
        var vipUntil: LocalDateTime? = null
        var signRemind = false
        var signDays = 0
        var lastSign: LocalDate? = null
        /** Reported task minutes, by "<date> <type>". */
        val minutes = ConcurrentHashMap<String, Int>()
        /** Once-a-day tasks done, as "<date> <task>". */
        val done: MutableSet<String> = ConcurrentHashMap.newKeySet()

        val points get() = records.sumOf { it.num }
        val isVip get() = vipUntil?.isAfter(LocalDateTime.now()) == true

        fun addPoints(num: Int, describe: String) {
            records += Record(describe, num)
        }

        fun addVipDays(days: Int) {
            vipUntil = (vipUntil?.takeIf { isVip } ?: LocalDateTime.now()).plusDays(days.toLong())
        }

        /** Marks [task] done today; false when it already was. */
        fun doneToday(task: String) = done.add("${LocalDate.now()} $task")
        fun isDoneToday(task: String) = "${LocalDate.now()} $task" in done
    }

    /** A login as the app reads it. */
    class Login(val token: String, val userId: String, val isFirstLogin: Boolean)

    private val byPhone = ConcurrentHashMap<String, User>()
    private val byToken = ConcurrentHashMap<String, User>()
    private val nextId = AtomicInteger(10001)
    /** Login codes sent by SMS, by phone number. */
    val codes = ConcurrentHashMap<String, String>()
    /** Moves a guest's data ("device:<id>") to a user ("user:<id>") when the guest logs in. */
    val onMerge = CopyOnWriteArrayList<(from: String, to: String) -> Unit>()

    fun userOf(token: String?): User? = byToken[token.orEmpty()]
    fun userOrNull(call: Call): User? = userOf(call.token)
    fun requireUser(call: Call): User = userOrNull(call) ?: throw Unauthorized()
    fun byId(id: String): User? = byPhone.values.firstOrNull { it.id == id }

    /** Whose data a request reads: the user's when logged in, else the device's. */
    fun ownerOf(call: Call) = userOrNull(call)?.let { "user:${it.id}" } ?: "device:${call.deviceId}"

    /** Logs [phone] in, creating its user (with the new-user gift) on the first login. */
    fun login(phone: String): Login {
        var first = false
        val user = byPhone.computeIfAbsent(phone) {
            first = true
            User(nextId.getAndIncrement().toString(), phone).apply {
                addPoints(SadaServer.seed.getAsJsonObject("newUser")["points"].asInt, "新用户福利")
            }
        }
        val token = UUID.randomUUID().toString()
        byToken[token] = user
        return Login(token, user.id, first)
    }
}

object UserRoutes : Routes {

    class Order(val id: String, val userId: String, val packageId: Int, val payFor: String, val time: Long = System.currentTimeMillis()) {
        /** Billing is a stand-in that never pays, so nothing in the app sets this. */
        var paid = false
    }

    val orders = CopyOnWriteArrayList<Order>()

    private val phoneRule = Regex("1\\d{10}")

    override fun install(server: SadaServer) {
        // The one-tap login stand-in's token carries the number the carrier vouches for.
        server.post("/user/quickLogin") { call ->
            val phone = call.param("token").orEmpty().removePrefix("sv-")
            if (!phone.matches(phoneRule)) throw ApiError(400, "本机号码校验失败")
            Users.login(phone)
        }
        server.post("/user/sendCode") { call ->
            val phone = call.param("phone").orEmpty()
            if (!phone.matches(phoneRule)) throw ApiError(400, "手机号格式不正确")
            val code = (1..6).joinToString("") { Random.nextInt(10).toString() }
            Users.codes[phone] = code
            println("SMS to $phone: login code $code")
            true
        }
        server.post("/user/codeLogin") { call ->
            val phone = call.param("phone").orEmpty()
            if (call.param("code").isNullOrEmpty() || Users.codes[phone] != call.param("code")) throw ApiError(400, "验证码错误")
            Users.codes.remove(phone)
            Users.login(phone)
        }
        server.get("/user/guide") { mapOf("text" to SadaServer.seed.getAsJsonObject("newUser")["text"].asString) }
        server.post("/user/mergeHistory") { call ->
            val user = Users.userOf(call.param("token")) ?: throw Unauthorized()
            Users.onMerge.forEach { it("device:${call.deviceId}", "user:${user.id}") }
            true
        }
        server.get("/agreement") { call ->
            val page = SadaServer.seed.getAsJsonObject("pages").getAsJsonArray(call.param("id") ?: "") ?: throw ApiError(404, "no such page")
            RawBody("text/html; charset=utf-8", "<html><body><h3>${page[0].asString}</h3><p>${page[1].asString}</p></body></html>".toByteArray())
        }
        server.get("/vip/packages") { SadaServer.seed.getAsJsonArray("vipPackages") }
        server.post("/vip/order") { call ->
            val user = Users.requireUser(call)
            val packageId = call.intParam("packageId")
            SadaServer.seed.getAsJsonArray("vipPackages").firstOrNull { it.asJsonObject["id"].asInt == packageId }
                ?: throw ApiError(404, "no such package")
            val order = Order("${System.currentTimeMillis()}${orders.size}", user.id, packageId, call.param("payFor").orEmpty())
            orders += order
            val nonce = UUID.randomUUID().toString().replace("-", "")
            val time = (System.currentTimeMillis() / 1000).toString()
            val sign = MessageDigest.getInstance("MD5").digest("${order.id}&$nonce&$time".toByteArray()).joinToString("") { "%02X".format(it) }
            mapOf("orderId" to order.id, "partnerId" to "1900000109", "prepayId" to "wx${order.id}", "nonceStr" to nonce, "timeStamp" to time, "sign" to sign)
        }
    }
}
