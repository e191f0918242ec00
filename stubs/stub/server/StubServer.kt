// Stand-in for the app's own HTTP server (not the app's code; that server can't be had): a small
// JDK HttpServer on 127.0.0.1 answering every HttpService call from in-memory state (Store.kt).
// Wire: snake_case JSON, Gender "M"/"F", Salary ordinal, dates "yyyy-MM-dd HH:mm:ss",
// "Authorization: Bearer <token>", errors as HTTP status + {"status_code", "message"}.
package stub.server

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ApiError(val code: Int, override val message: String) : Exception(message)

class Part(val name: String, val filename: String?, val type: String?, val data: ByteArray) {
    /** A text part; @PartMap values arrive JSON-quoted ("text"), so the quotes are taken off. */
    fun text(gson: Gson): String {
        val s = String(data, Charsets.UTF_8).trim()
        return if (s.length >= 2 && s.startsWith("\"") && s.endsWith("\"")) gson.fromJson(s, String::class.java) else s
    }
}

/** One request: its parameters, its caller (`me`, after auth) and deliveries to send after it. */
class Req(val ex: HttpExchange, val groups: List<String>, val gson: Gson) {
    val method: String = ex.requestMethod.toUpperCase()
    val base = "http://" + (ex.requestHeaders.getFirst("Host") ?: "127.0.0.1")
    val body: ByteArray = ex.requestBody.readBytes()
    private val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
    val query = decodeForm(ex.requestURI.rawQuery ?: "")
    val form = if (type.startsWith("application/x-www-form-urlencoded")) decodeForm(String(body, Charsets.UTF_8)) else emptyMap()
    val parts = if (type.startsWith("multipart/")) multipart(body, type) else emptyList()
    var me: Account? = null
    val outbox = mutableListOf<() -> Unit>()

    fun header(name: String): String? = ex.requestHeaders.getFirst(name)
    fun q(name: String): String? = query[name]?.firstOrNull()
    fun f(name: String): String? = form[name]?.firstOrNull() ?: parts.firstOrNull { it.name == name && it.filename == null }?.text(gson)
    fun file(name: String): Part? = parts.firstOrNull { it.name == name && it.filename != null }
    fun int(s: String?, what: String): Int = s?.trim()?.toIntOrNull() ?: throw ApiError(400, "参数错误: $what")
    fun pathInt(i: Int): Int = int(groups[i], "id")
    fun offset(): Int = (q("offset")?.toIntOrNull() ?: 0).also { if (it < 0) throw ApiError(400, "参数错误: offset") }
    fun url(path: String?): String? = if (path.isNullOrEmpty()) path else if (path!!.startsWith("/")) base + path else path
    fun text(): String = String(body, Charsets.UTF_8)

    companion object {
        fun decodeForm(s: String): Map<String, List<String>> {
            val map = linkedMapOf<String, MutableList<String>>()
            for (pair in s.split('&')) {
                if (pair.isEmpty()) continue
                val i = pair.indexOf('=')
                val k = URLDecoder.decode(if (i < 0) pair else pair.substring(0, i), "UTF-8")
                val v = if (i < 0) "" else URLDecoder.decode(pair.substring(i + 1), "UTF-8")
                map.getOrPut(k) { mutableListOf() }.add(v)
            }
            return map
        }

        /** multipart/form-data, parsed by hand: parts split on the boundary, headers then content. */
        fun multipart(body: ByteArray, type: String): List<Part> {
            val boundary = Regex("boundary=\"?([^\";]+)\"?").find(type)?.groupValues?.get(1) ?: throw ApiError(400, "multipart 缺少 boundary")
            val raw = String(body, Charsets.ISO_8859_1)          // one char per byte, so indexes are byte offsets
            val sep = "--$boundary"
            val result = mutableListOf<Part>()
            var pos = raw.indexOf(sep)
            while (pos >= 0) {
                val start = pos + sep.length
                if (raw.startsWith("--", start)) break
                val next = raw.indexOf("\r\n" + sep, start)
                if (next < 0) break
                val chunk = raw.substring(start, next).removePrefix("\r\n")
                val headEnd = chunk.indexOf("\r\n\r\n")
                if (headEnd >= 0) {
                    val head = String(chunk.substring(0, headEnd).toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
                    val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: ""
                    val filename = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
                    val ctype = Regex("(?i)content-type:\\s*([^\r\n]+)").find(head)?.groupValues?.get(1)
                    result.add(Part(name, filename, ctype, chunk.substring(headEnd + 4).toByteArray(Charsets.ISO_8859_1)))
                }
                pos = next + 2
            }
            return result
        }
    }
}

object StubServer {
    const val APP_ID = "com.momyuan.meyai"
    const val SERVICE_ID = 10001
    const val PAGE = 20
    const val MAX_PHOTOS = 9
    const val MAX_MOMENTS = 5
    const val MOMENT_COST = 5
    const val BIND_BONUS = 10

    /** Server settings tests may change. */
    @Volatile var running = true
    @Volatile var payEnabled = true
    @Volatile var payOpenType = 0                 // how the app opens a pay page: 0 in the app, 1 in the browser
    @Volatile var latestVersion = 332
    @Volatile var minVersion = 0
    @Volatile var apkPath = "/files/app.apk"      // "" = no download offered with an update
    @Volatile var conversationTips = "<font color='#ff5a5f'>温馨提示:</font> 请文明聊天,谨防诈骗,不要轻易转账。"

    val gson: Gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .setDateFormat("yyyy-MM-dd HH:mm:ss").create()
    internal var store = Store().apply { seed() }
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    private val routes = mutableListOf<Triple<String, Regex, Pair<Boolean, (Req) -> Any>>>()

    // Accessors for tests: the live state (change it only while holding `lock`, except Order.state).
    val lock: Any get() = store
    val users: MutableMap<Int, Account> get() = store.users
    val orders: MutableMap<String, Order> get() = store.orders
    val photos: MutableMap<Int, StoredPhoto> get() = store.photos
    val moments: MutableMap<Int, StoredMoment> get() = store.moments
    val smsLog: List<Pair<String, String>> get() = synchronized(store) { store.smsLog.toList() }
    val log: List<String> get() = synchronized(store) { store.log.toList() }
    fun userByMobile(mobile: String): Account? = synchronized(store) { store.users.values.firstOrNull { it.mobile == mobile } }

    @Synchronized fun start(port: Int = 0): Int {
        server?.let { return it.address.port }
        if (routes.isEmpty()) Routes.install()
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { ex -> handle(ex) }
        pool = Executors.newFixedThreadPool(4)
        s.executor = pool
        s.start()
        server = s
        println("[stub-server] listening on 127.0.0.1:${s.address.port}")
        return s.address.port
    }

    /** Stops the server; the next start begins from fresh seed data. */
    @Synchronized fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
        pool = null
        store = Store().apply { seed() }
    }

    @JvmStatic fun main(args: Array<String>) {
        start(args.firstOrNull()?.toIntOrNull() ?: 18080)
        while (true) Thread.sleep(60_000L)
    }

    internal fun route(method: String, pattern: String, auth: Boolean = true, handler: (Req) -> Any) {
        routes.add(Triple(method, Regex(pattern), Pair(auth, handler)))
    }

    internal fun log(line: String) {
        store.log.add(line)
        println("[stub-server] $line")
    }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.rawPath.trimStart('/')
            if (ex.requestMethod == "GET" && path.startsWith("files/")) return serveFile(ex, path.removePrefix("files/"))
            if (ex.requestMethod == "GET" && path.startsWith("pay/")) return servePayPage(ex, URLDecoder.decode(path.removePrefix("pay/"), "UTF-8"))
            val matching = routes.mapNotNull { r -> r.second.matchEntire(path)?.let { Pair(r, it) } }
            if (matching.isEmpty()) throw ApiError(404, "没有这个接口: $path")
            val (r, m) = matching.firstOrNull { it.first.first == ex.requestMethod.toUpperCase() } ?: throw ApiError(405, "方法不允许")
            val req = Req(ex, m.groupValues, gson)
            val st = store
            val result = synchronized(st) {
                st.settle()
                if (r.third.first) authenticate(req, st)
                r.third.second(req)
            }
            for (send in req.outbox) try { send() } catch (t: Throwable) { log("IM delivery failed: $t") }
            reply(ex, 200, gson.toJson(result))
        } catch (e: ApiError) {
            reply(ex, e.code, gson.toJson(RespJson(e.code, e.message)))
        } catch (e: Exception) {
            e.printStackTrace()
            reply(ex, 500, gson.toJson(RespJson(500, "服务器异常: $e")))
        }
    }

    private fun authenticate(req: Req, st: Store) {
        val token = req.header("Authorization")?.trim()?.split(" ")?.last() ?: throw ApiError(401, "未登录")
        val me = st.users[st.tokens[token]] ?: throw ApiError(401, "登录已失效")
        if (me.state > 0) throw ApiError(514, "账号已被封禁,请联系客服")
        me.lastSeen = maxOf(me.lastSeen, System.currentTimeMillis())
        req.me = me
    }

    private fun reply(ex: HttpExchange, code: Int, json: String, type: String = "application/json; charset=utf-8") =
            replyBytes(ex, code, json.toByteArray(Charsets.UTF_8), type)

    private fun replyBytes(ex: HttpExchange, code: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1L else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
        ex.close()
    }

    private fun serveFile(ex: HttpExchange, name: String) {
        val f = synchronized(store) { store.files[name] } ?: return reply(ex, 404, gson.toJson(RespJson(404, "文件不存在")))
        replyBytes(ex, 200, f.second, f.first)
    }

    /** The cashier page a pay URL opens: shows the order; nothing on it pays. */
    private fun servePayPage(ex: HttpExchange, orderNo: String) {
        val html = synchronized(store) {
            val o = store.orders[orderNo]
            if (o == null) null else {
                val g = store.goods[o.index]
                "<html><head><meta charset='utf-8'><title>收银台</title></head><body><h3>订单 ${o.orderNo}</h3>" +
                        "<p>${g?.title ?: o.index} — ¥${o.amount / 100}.${"%02d".format(o.amount % 100)}</p>" +
                        "<p>支付方式: ${o.type}</p><p>状态: ${o.state}</p></body></html>"
            }
        }
        if (html == null) reply(ex, 404, "<html><body>订单不存在</body></html>", "text/html; charset=utf-8")
        else reply(ex, 200, html, "text/html; charset=utf-8")
    }
}
