// Stand-in for the app's own HTTP server (not the app's code): the in-memory state it keeps
// (accounts, photos, moments, comments, orders, red envelopes, SMS codes), its seed data and the
// wire shapes it answers with (snake_case through Gson's naming policy).
package stub.server

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Date
import java.util.Random
import javax.imageio.ImageIO

/** A stored account. Public so tests can read or change it (e.g. `authState`, `vipState`). */
class Account(val id: Int, var gender: String) {
    var name: String? = null
    var avatar: String? = null              // path on this server, e.g. /files/x.png
    var cover: String? = null
    var age: Int? = null
    var residence: String? = null
    var occupation: String? = null
    var salary: Int = 1
    var height: Int? = null
    var autograph: String? = null
    var mobile: String? = null
    var password: String? = null
    var authState: Int = 0
    var authId: Int? = null
    var vipState: Int = 0
    var vipUntil: Date? = null               // null with vipState 1..n = no expiry
    var lollipop: Int = 0
    var imToken: String? = null
    var qq: String? = null
    var wx: String? = null
    var mobileState: Int = 0
    var qqState: Int = 0
    var wxState: Int = 0
    var channel: String? = null
    val chatTargets = mutableListOf<String>()
    var chatCount: Int = 1
    var state: Int = 0                       // > 0 banned
    var updatedAt: Date = Date()
    var lastSeen: Long = 0L
    var staff = false                        // the customer-service account, kept out of lists
    var pendingMobile: String? = null        // mobile a binding code was sent for
    val greeted = mutableSetOf<Int>()
    val blocked = mutableSetOf<Int>()
    val reportedBy = mutableSetOf<Int>()
    val bought = mutableSetOf<Int>()
    val questions = mutableListOf<QuestionJson>()
    val answers = mutableListOf<Pair<Int, Int>>()   // (question id, user id) this user answered
}

class StoredPhoto(val id: Int, val userId: Int, val path: String, val width: Int?, val height: Int?, val time: Date) {
    var state = "CHECKED"
    val likedBy = mutableSetOf<Int>()
    var readCount = 0
}

class StoredMoment(val id: Int, val userId: Int, val text: String, val thumb: String, val video: String,
                   val duration: Int?, val time: Date, val cost: Int) {
    var state = "CHECKED"
    val likedBy = mutableSetOf<Int>()
    val buyers = mutableSetOf<Int>()
}

class StoredComment(val momentId: Int, val userId: Int, val content: String, val time: Date)

/** An order; `state` is WAITING_FOR_PAY until test code sets PAY_SUCCEED or PAY_FAILED. */
class Order(val orderNo: String, val userId: Int, val index: Int, val type: String, val amount: Int,
            val payFor: String, val created: Date) {
    @Volatile var state = "WAITING_FOR_PAY"
    var credited = false
}

class Grab(val userId: Int, val amount: Int, val time: Date)

/** A goods code: price in fen, lollipops added, chat slots added, VIP level and days (0 = lifetime). */
class Goods(val title: String, val price: Int, val lollipop: Int, val chats: Int, val vip: Int, val vipDays: Int)

// ---- wire shapes (Kotlin camelCase, written snake_case) ----
class ImTokenJson(val token: String)
class UserJson(val id: Int?, val name: String?, val avatar: String?, val cover: String?, val gender: String,
               val age: Int?, val residence: String?, val occupation: String?, val salary: Int, val height: Int?,
               val autograph: String?, val mobile: String?, val authState: Int, val authId: Int?,
               val authVideo: String?, val authVoice: String?, val photos: List<PhotoJson>,
               val moments: List<MomentJson>, val vipState: Int, val lollipop: Int, val imToken: ImTokenJson?,
               val qq: String?, val wx: String?, val mobileState: Int, val qqState: Int, val wxState: Int,
               val channel: String?, val chatTargets: List<String>, val chatCount: Int, val state: Int,
               val photoCount: Int, val momentCount: Int, val updatedAt: Date?, val distance: Float?,
               val hiEnabled: Boolean)
class VideoJson(val thumb: String, val url: String, val duration: Int?)
class MomentJson(val id: Int, val text: String, val video: VideoJson, val user: UserJson, val time: Date,
                 val lollipop: Int, val likes: Int, val cost: Int, val isOwn: Boolean, val isLiked: Boolean,
                 val commentCount: Int, val state: String)
class PhotoJson(val id: Int, val userId: Int?, val width: Int?, val height: Int?, val url: String?, val state: String?,
                val user: UserJson?, val likes: Int, val readCount: Int, val isLiked: Boolean, val updatedAt: Date)
class CommentJson(val momentId: Int, val user: UserJson?, val content: String, val time: Date)
class QuestionJson(val id: Int, val question: String)
class RecommendJson(val user: UserJson, val questions: List<QuestionJson>)
class QuestionRecordJson(val questionId: Int?, val userId: Int?)
class TokenJson(val tokenType: String, val accessToken: String, val refreshToken: String, val expiresIn: Long)
class VcodeJson(val id: Int, val expiresAt: Date)
class HiJson(val targetList: List<String>?)
class InitJson(val isRunning: Boolean, val payEnabled: Boolean, val updateState: Int, val apkUrl: String?, val conversationTips: String?)
class PrePayJson(val payEnabled: Boolean, val payChannels: List<String>, val payInfo: List<String>, val chargedList: List<String>)
class PayJson(val status: Int, val message: String?, val orderNo: String?, val openType: Int, val url: String?, val headers: Map<String, String>?)
class LftPayJson(val status: String, val payUrl: String?)
class WapPayJson(val payUrl: String?)
class MustPayInfoJson(val prepay_id: String)
class MustPayJson(val status: String, val errorCode: String, val msg: String, val info: MustPayInfoJson?)
class OrderStateJson(val state: String)
class BlockJson(val status: Int)
class RespJson(val statusCode: Int, val message: String)
class OtherRecordJson(val name: String, val amount: Int)
class RedEnvelopeJson(val totalAmount: Int, val otherRecords: List<OtherRecordJson>?)
class GrabJson(val isExceeded: Boolean, val amount: Int)
/** The register body: the app's User with the fields a new account may set. */
class RegisterBody(val name: String? = null, val avatar: String? = null, val gender: String? = null, val age: Int? = null,
                   val residence: String? = null, val occupation: String? = null, val height: Int? = null,
                   val salary: Int? = null, val autograph: String? = null, val channel: String? = null)

/** The whole in-memory state. */
class Store {
    val users = linkedMapOf<Int, Account>()
    val tokens = hashMapOf<String, Int>()
    val photos = linkedMapOf<Int, StoredPhoto>()
    val moments = linkedMapOf<Int, StoredMoment>()
    val comments = mutableListOf<StoredComment>()
    val orders = linkedMapOf<String, Order>()
    val grabs = mutableListOf<Grab>()
    val files = hashMapOf<String, Pair<String, ByteArray>>()   // name -> (content type, bytes)
    val smsCodes = hashMapOf<String, Pair<String, Long>>()     // mobile -> (code, sent at)
    val smsLog = mutableListOf<Pair<String, String>>()
    val log = mutableListOf<String>()
    var nextUser = 10001
    var nextPhoto = 1
    var nextMoment = 1
    var nextSms = 1
    var nextAuth = 1
    val random = Random()

    fun addFile(ext: String, type: String, bytes: ByteArray): String {
        val name = "f${files.size + 1}-${Integer.toHexString(random.nextInt(0xfffff))}.$ext"
        files[name] = Pair(type, bytes)
        return "/files/$name"
    }

    fun png(w: Int, h: Int, seed: Int): ByteArray {
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        val r = Random(seed.toLong())
        g.color = Color(r.nextInt(200) + 40, r.nextInt(200) + 40, r.nextInt(200) + 40)
        g.fillRect(0, 0, w, h)
        g.color = Color(255, 255, 255, 160)
        g.fillOval(w / 4, h / 6, w / 2, w / 2)
        g.fillRect(w / 5, h / 6 + w / 2, w * 3 / 5, h)
        g.dispose()
        val out = ByteArrayOutputStream()
        ImageIO.write(img, "png", out)
        return out.toByteArray()
    }

    fun newAccount(gender: String): Account {
        val a = Account(nextUser++, gender)
        users[a.id] = a
        return a
    }

    fun seed() {
        val staff = newAccount("F").apply { name = "在线客服"; staff = true; authState = 4; lastSeen = Long.MAX_VALUE }
        staff.avatar = addFile("png", "image/png", png(120, 120, staff.id))
        val cities = listOf("广东 深圳", "北京 北京", "上海 上海", "浙江 杭州", "四川 成都", "湖北 武汉")
        val females = listOf("小雨", "晴天", "安琪", "若曦", "夏沫", "婉儿")
        val males = listOf("阿杰", "大伟", "子轩")
        val questions = listOf("你喜欢旅行吗?", "周末一般做什么?", "你相信一见钟情吗?")
        val now = System.currentTimeMillis()
        var n = 0
        for ((gender, names) in listOf(Pair("F", females), Pair("M", males))) {
            for (nm in names) {
                val u = newAccount(gender)
                u.name = nm; u.age = 20 + (n * 3) % 12; u.height = if (gender == "F") 158 + n % 10 else 172 + n % 10
                u.residence = cities[n % cities.size]; u.occupation = "自由职业"; u.salary = n % 5
                u.autograph = "你好,我是$nm"; u.mobile = "1380000%04d".format(u.id % 10000); u.password = "123456"
                u.mobileState = n % 2; u.authState = if (gender == "F") 4 else 0; u.lollipop = 20
                u.avatar = addFile("png", "image/png", png(200, 200, u.id))
                u.cover = addFile("png", "image/png", png(400, 240, u.id + 7))
                u.lastSeen = if (n % 3 == 2) 0L else Long.MAX_VALUE / 2   // seed users stay "online"
                u.updatedAt = Date(now - n * 3600_000L)
                questions.forEachIndexed { i, q -> u.questions.add(QuestionJson(u.id * 10 + i, q)) }
                for (k in 0 until 2) {
                    val p = StoredPhoto(nextPhoto++, u.id, addFile("png", "image/png", png(300, 400, u.id * 31 + k)), 300, 400,
                            Date(now - (n * 2 + k) * 1800_000L))
                    photos[p.id] = p
                }
                if (gender == "F") {
                    val thumb = addFile("png", "image/png", png(320, 240, u.id * 17))
                    val video = addFile("mp4", "video/mp4", ByteArray(0))
                    val m = StoredMoment(nextMoment++, u.id, "$nm 的小视频", thumb, video, 15, Date(now - n * 5400_000L), 5)
                    moments[m.id] = m
                }
                grabs.add(Grab(u.id, 80 + n * 700, Date(now - n * 600_000L)))
                n++
            }
        }
        files["app.apk"] = Pair("application/vnd.android.package-archive", ByteArray(150_000) { (it * 31 % 251).toByte() })
        val firstMale = users.values.first { it.gender == "M" && !it.staff }
        moments.values.take(3).forEach { m -> comments.add(StoredComment(m.id, firstMale.id, "好看!", Date(m.time.time + 60_000L))) }
    }

    val goods = mapOf(
            2011 to Goods("500棒棒糖", 7800, 500, 5, 0, 0), 2001 to Goods("500棒棒糖", 7800, 500, 5, 0, 0),
            2012 to Goods("1000棒棒糖", 10000, 1000, 10, 0, 0), 2002 to Goods("1000棒棒糖", 10000, 1000, 10, 0, 0),
            2003 to Goods("2000棒棒糖", 19800, 2000, 20, 0, 0), 2004 to Goods("6000棒棒糖", 49800, 6000, 60, 0, 0),
            2013 to Goods("无限棒棒糖+终身VIP", 29800, 0, 0, 2, 0),
            1011 to Goods("一个月VIP", 6800, 0, 0, 1, 30), 1001 to Goods("一个月VIP", 6800, 0, 0, 1, 30),
            1012 to Goods("三个月VIP", 10000, 0, 0, 1, 90), 1002 to Goods("三个月VIP", 10000, 0, 0, 1, 90),
            1013 to Goods("终身VIP+无限棒棒糖", 29800, 0, 0, 2, 0), 1003 to Goods("终身VIP+无限棒棒糖", 29800, 0, 0, 2, 0))

    /** Credits orders that test code marked PAY_SUCCEED and ends expired VIP terms. */
    fun settle() {
        for (o in orders.values) {
            if (o.state != "PAY_SUCCEED" || o.credited) continue
            o.credited = true
            val u = users[o.userId] ?: continue
            val g = goods[o.index] ?: continue
            u.lollipop += g.lollipop
            u.chatCount += g.chats
            if (g.vip > u.vipState || (g.vip == u.vipState && u.vipUntil != null)) {
                val base = maxOf(System.currentTimeMillis(), if (g.vip == u.vipState) u.vipUntil?.time ?: 0L else 0L)
                u.vipUntil = if (g.vipDays == 0) null else Date(base + g.vipDays * 86_400_000L)
                u.vipState = g.vip
            }
            if (o.payFor.isNotEmpty() && users.containsKey(o.payFor.toIntOrNull()) && !u.chatTargets.contains(o.payFor)) {
                u.chatTargets.add(o.payFor)
                if (u.chatTargets.size > u.chatCount) u.chatCount = u.chatTargets.size
            }
        }
        val now = System.currentTimeMillis()
        for (u in users.values) if (u.vipState == 1 && (u.vipUntil?.time ?: Long.MAX_VALUE) < now) { u.vipState = 0; u.vipUntil = null }
    }
}
