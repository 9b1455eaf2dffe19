// Stand-in for Eva's server (the real one cannot be had here): an in-process HTTP server that keeps
// its state in memory and answers every endpoint the app calls. Nyla's own work is a plain stand-in:
// she acknowledges each chat line, and her agenda, notes, weather, browser, feed and the texts of
// other people are whatever the start or a test seeds through this class's calls.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONObject

class EvaServer(port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val random = SecureRandom()

    /** Thrown by a handler to answer with an error status and a `detail`. */
    private class Fail(val code: Int, val detail: String) : Exception(detail)

    /** One phone owner: the profile and everything the app reads and writes. */
    class Account(val user: JSONObject) {
        val items = JSONArray()        // agenda items and tasks (server JSON shape)
        val attention = JSONArray()
        val events = JSONArray()       // her diary, oldest first
        val chat = mutableMapOf<String, JSONArray>()  // thread -> chat lines
        val conversations = mutableMapOf<String, JSONObject>()  // key -> inbox item + thread fields
        val waiting = JSONArray()      // owed replies
        val promises = JSONArray()
        val media = JSONArray()
        val builds = JSONArray()
        val logins = JSONArray()
        val plans = mutableMapOf<String, JSONArray>()  // Monday -> plans
        val work = JSONObject().put("working", JSONArray()).put("waiting", JSONArray()).put("upcoming", JSONArray())
        var weather = JSONObject()
        var now = JSONObject().put("state", "idle").put("text", "").put("detail", "")
        var browser = JSONObject().put("state", "idle").put("tabs", JSONArray()).put("waiting_sign_in", false)
        var feed = JSONObject().put("current", JSONObject.NULL).put("done", JSONArray())
            .put("activity", JSONArray()).put("decisions", JSONArray())
        val photos = mutableMapOf<String, ByteArray>()
        val audio = mutableMapOf<String, ByteArray>()
        val questions = mutableSetOf<Int>()
        val devices = mutableSetOf<String>()
        val sms = JSONArray()
        val calls = JSONArray()
        val texts = JSONArray()
        var location: JSONObject? = null
        var agendaError = ""
    }

    /** Every request, as "METHOD /path?query body", for the start and the tests to read. */
    val requests = java.util.concurrent.CopyOnWriteArrayList<String>()
    /** The code last texted to each phone. */
    val codes = mutableMapOf<String, String>()
    val accounts = mutableMapOf<String, Account>()
    private val tokens = mutableMapOf<String, String>()  // token -> phone
    private val docs = mutableMapOf<String, ByteArray>()
    private var nextId = 100

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex -> handle(ex) }
        server.executor = java.util.concurrent.Executors.newFixedThreadPool(4)
        server.start()
    }

    fun stop() = server.stop(0)

    /** An account with a session, as if it had signed up; returns its token. */
    @Synchronized
    fun signUp(phone: String, name: String = "Ada", assistantName: String = "Nyla", agentNumber: String? = "+14155550134"): String {
        accounts.getOrPut(phone) { Account(newUser(phone, name, assistantName).put("agent_number", agentNumber ?: JSONObject.NULL)) }
        return newToken(phone)
    }

    fun account(token: String): Account = accounts.getValue(tokens.getValue(token))

    /** A document at `/docs/<name>.pdf`, fetched without a token; returns its address. */
    @Synchronized
    fun addDoc(name: String, bytes: ByteArray): String { docs[name] = bytes; return "$url/docs/$name.pdf" }

    /** Adds a line to a chat thread (`nyla` is hers) and returns it. */
    @Synchronized
    fun say(token: String, from: String, text: String, kind: String = "text", thread: String = "nyla"): JSONObject {
        val line = JSONObject().put("from", from).put("kind", kind).put("text", text).put("at", nowSecs())
        account(token).chat.getOrPut(thread) { JSONArray() }.put(line)
        return line
    }

    private fun newUser(phone: String, name: String, assistantName: String) = JSONObject()
        .put("name", name).put("phone", phone).put("assistant_name", assistantName)
        .put("agent_number", JSONObject.NULL)
        .put("settings", JSONObject().put("reply_to_me", true).put("browser", false).put("assistant_role", "")
            .put("assistant_mood", "").put("speech_rate", 1.0).put("sms_access", false).put("email_access", false)
            .put("google", false).put("google_email", "").put("google_available", false).put("gmail", false)
            .put("missed_call_after", 3).put("dnd_calls", false).put("dnd_texts", false).put("aic", false)
            .put("aic_email", "").put("aic_available", false).put("credits", 0).put("results_by_sms", false)
            .put("pileup_calls_per_day", 4).put("auto_work", true))

    private fun newToken(phone: String): String {
        val t = ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        tokens[t] = phone
        return t
    }

    private fun id(): Int = nextId++

    private fun nowSecs(): Double = System.currentTimeMillis() / 1000.0

    /** A fresh id of the form the app's photo and audio markers accept. */
    private fun mediaId(): String = ByteArray(12).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun handle(ex: HttpExchange) {
        val method = ex.requestMethod
        val path = ex.requestURI.rawPath
        val query = (ex.requestURI.rawQuery ?: "").split('&').filter { it.contains('=') }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val raw = ex.requestBody.readBytes()
        val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
        requests += "$method ${ex.requestURI} " + (if (type.startsWith("multipart")) "(multipart)" else String(raw))
        try {
            val reply: Any = synchronized(this) {
                if (path.startsWith("/docs/")) docs[path.removePrefix("/docs/").removeSuffix(".pdf")] ?: throw Fail(404, "No such document.")
                else if (path.startsWith("/auth/")) auth(path, json(raw))
                else {
                    val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                    val phone = tokens[token] ?: throw Fail(401, "Not signed in.")
                    me(accounts.getValue(phone), method, path, query, raw, type)
                }
            }
            when (reply) {
                is ByteArray -> send(ex, 200, reply, "application/octet-stream")
                else -> send(ex, 200, reply.toString().toByteArray(), "application/json")
            }
        } catch (e: Fail) {
            send(ex, e.code, JSONObject().put("detail", e.detail).toString().toByteArray(), "application/json")
        } catch (e: org.json.JSONException) {
            send(ex, 400, JSONObject().put("detail", "Bad request: ${e.message}").toString().toByteArray(), "application/json")
        }
    }

    private fun send(ex: HttpExchange, code: Int, body: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) } else ex.close()
    }

    private fun json(raw: ByteArray): JSONObject = if (raw.isEmpty()) JSONObject() else JSONObject(String(raw))

    private fun need(o: JSONObject, key: String): String =
        o.optString(key, "").takeIf { it.isNotBlank() } ?: throw Fail(422, "Missing $key.")

    private fun auth(path: String, body: JSONObject): JSONObject = when (path) {
        "/auth/start" -> {
            val phone = need(body, "phone")
            need(body, "invite_code")
            codes[phone] = "%06d".format(random.nextInt(1_000_000))
            JSONObject().put("sent", true)
        }
        "/auth/verify" -> {
            val phone = need(body, "phone")
            if (codes[phone] == null || codes[phone] != body.optString("code")) throw Fail(400, "That code isn't right.")
            codes.remove(phone)
            val account = accounts.getOrPut(phone) {
                Account(newUser(phone, need(body, "name"), body.optString("assistant_name").ifBlank { "Nyla" }))
            }
            JSONObject().put("token", newToken(phone)).put("user", account.user)
        }
        else -> throw Fail(404, "No such endpoint.")
    }

    private fun userReply(a: Account) = JSONObject().put("user", a.user)

    private fun find(arr: JSONArray, match: (JSONObject) -> Boolean): JSONObject? =
        (0 until arr.length()).map { arr.getJSONObject(it) }.firstOrNull(match)

    private fun remove(arr: JSONArray, match: (JSONObject) -> Boolean) {
        (arr.length() - 1 downTo 0).filter { match(arr.getJSONObject(it)) }.forEach { arr.remove(it) }
    }

    private fun log(a: Account, type: String, detail: String) {
        a.events.put(JSONObject().put("type", type).put("detail", detail).put("at", nowSecs()))
    }

    /** The inbox row and thread of a conversation, made on first use. */
    private fun conversation(a: Account, key: String, label: String = key): JSONObject = a.conversations.getOrPut(key) {
        JSONObject().put("key", key).put("label", label).put("app", "SMS").put("preview", "").put("at", nowSecs())
            .put("unread", false).put("brief", "").put("ready", false).put("favorite", false)
            .put("row", id()).put("thread", "").put("number", "").put("suggestions", JSONArray())
    }

    private fun me(a: Account, method: String, path: String, q: Map<String, String>, raw: ByteArray, type: String): Any {
        val body = if (type.startsWith("multipart")) JSONObject() else json(raw)
        val s = a.user.getJSONObject("settings")
        val parts = path.removePrefix("/").split('/')
        val tail = parts.drop(2).joinToString("/")
        return when ("$method ${"/" + parts.take(2).joinToString("/")}") {
            "GET /me" -> userReply(a)
            "POST /me/provision" -> {
                if (a.user.isNull("agent_number")) a.user.put("agent_number", "+1415555" + "%04d".format(random.nextInt(10_000)))
                userReply(a)
            }
            "POST /me/resend-welcome" -> { log(a, "welcome", "Contact card texted to ${a.user.getString("phone")}"); JSONObject() }
            "GET /me/activity" -> JSONObject().put("events", a.events)
            "PATCH /me/settings" -> {
                val allowed = setOf("reply_to_me", "sms_access", "email_access", "missed_call_after", "dnd_calls",
                    "dnd_texts", "results_by_sms", "pileup_calls_per_day", "auto_work", "gmail")
                body.keys().forEach { k -> if (k !in allowed) throw Fail(422, "Unknown setting $k.") else s.put(k, body.get(k)) }
                userReply(a)
            }
            "PATCH /me/profile" -> {
                if (body.has("assistant_name")) a.user.put("assistant_name", need(body, "assistant_name"))
                for (k in listOf("assistant_role", "assistant_mood", "speech_rate")) if (body.has(k)) s.put(k, body.get(k))
                userReply(a)
            }
            "GET /me/browser" -> a.browser
            "POST /me/browser" -> when (tail) {
                "done" -> { a.browser.put("waiting_sign_in", false); JSONObject() }
                "view" -> JSONObject().put("url", "$url/live")
                "ask" -> { need(body, "text"); log(a, "browser", "Asked: ${body.getString("text")}"); JSONObject() }
                "close" -> { a.browser.put("state", "idle").put("tabs", JSONArray()); JSONObject() }
                else -> throw Fail(404, "No such endpoint.")
            }
            "GET /me/now" -> JSONObject().put("now", a.now)
            "GET /me/feed" -> a.feed
            "GET /me/logins" -> JSONObject().put("logins", a.logins)
            "POST /me/logins" -> {
                a.logins.put(JSONObject().put("id", "l${id()}").put("site", need(body, "site")).put("username", need(body, "username")))
                JSONObject()
            }
            "DELETE /me/logins" -> {
                find(a.logins) { it.getString("id") == tail } ?: throw Fail(404, "That login isn't there.")
                remove(a.logins) { it.getString("id") == tail }; JSONObject()
            }
            "POST /me/sms" -> {
                a.sms.put(body)
                val key = "msg:" + body.optString("thread").ifBlank { body.getString("sender") }
                val c = conversation(a, key, body.optString("convo").ifBlank { body.optString("name").ifBlank { body.getString("sender") } })
                c.put("app", body.optString("app").ifBlank { "SMS" }).put("thread", body.optString("thread"))
                    .put("number", body.getString("sender")).put("preview", body.getString("body")).put("at", nowSecs())
                    .put("unread", !body.optBoolean("outgoing"))
                var text = body.getString("body")
                if (body.optString("image").isNotBlank()) mediaId().also { id ->
                    a.photos[id] = java.util.Base64.getDecoder().decode(body.getString("image")); text = "(photo $id) $text"
                }
                if (body.optString("audio").isNotBlank()) (mediaId() + ".m4a").also { n ->
                    a.audio[n] = java.util.Base64.getDecoder().decode(body.getString("audio")); text = "(audio $n) $text"
                }
                a.chat.getOrPut(key) { JSONArray() }.put(JSONObject().put("from", if (body.optBoolean("outgoing")) "me" else "them")
                    .put("kind", "text").put("text", text.trim()).put("at", nowSecs()))
                JSONObject()
            }
            "GET /me/audio" -> a.audio[URLDecoder.decode(tail, "UTF-8")] ?: throw Fail(404, "No such voice note.")
            "POST /me/threads" -> {
                val from = a.conversations[need(body, "key")] ?: throw Fail(404, "No such conversation.")
                val into = a.conversations[need(body, "into")] ?: throw Fail(404, "No such conversation.")
                val lines = a.chat.remove(from.getString("key")) ?: JSONArray()
                val target = a.chat.getOrPut(into.getString("key")) { JSONArray() }
                for (i in 0 until lines.length()) target.put(lines.get(i))
                a.conversations.remove(from.getString("key"))
                JSONObject().put("status", "merged")
            }
            "POST /me/photo" -> {
                val (photo, text) = multipart(raw, type)
                val id = mediaId()
                a.photos[id] = photo ?: throw Fail(422, "Missing photo.")
                a.chat.getOrPut("nyla") { JSONArray() }.put(JSONObject().put("from", "me").put("kind", "photo")
                    .put("text", "(photo $id) $text".trim()).put("at", nowSecs()))
                acknowledge(a, "your photo")
                JSONObject().put("id", id)
            }
            "GET /me/photo" -> a.photos[URLDecoder.decode(tail, "UTF-8")] ?: throw Fail(404, "No such photo.")
            // Her voice is a plain stand-in: the reply's text as bytes.
            "POST /me/speech" -> need(body, "text").toByteArray()
            "POST /me/calls" -> { body.getJSONArray("calls").let { for (i in 0 until it.length()) a.calls.put(it.get(i)) }; JSONObject() }
            "POST /me/texts" -> { body.getJSONArray("texts").let { for (i in 0 until it.length()) a.texts.put(it.get(i)) }; JSONObject() }
            "POST /me/location" -> { body.getDouble("lat"); body.getDouble("lon"); a.location = body; JSONObject() }
            "POST /me/reply-result" -> {
                val c = a.conversations.values.firstOrNull { it.getInt("row") == body.getInt("row") }
                    ?: throw Fail(404, "No such row.")
                if (body.getString("how") == "sent") a.chat.getOrPut(c.getString("key")) { JSONArray() }
                    .put(JSONObject().put("from", "me").put("kind", "sms_out").put("text", body.getString("text")).put("at", nowSecs()))
                log(a, "reply", "${c.getString("label")}: ${body.getString("how")}")
                JSONObject()
            }
            "POST /me/connectors" -> {
                need(body, "host"); need(body, "username"); body.getInt("port")
                s.put("email_access", true); userReply(a)
            }
            "DELETE /me/connectors" -> { s.put("email_access", false); userReply(a) }
            "PATCH /me/calendar" -> {
                val item = find(a.items) { it.getString("kind") != "task" && it.getString("id") == tail } ?: throw Fail(404, "No such event.")
                item.put("done", body.getBoolean("done")); JSONObject()
            }
            "GET /me/agenda" -> {
                val start = q["start"] ?: throw Fail(422, "Missing start.")
                val end = q["end"] ?: throw Fail(422, "Missing end.")
                val shown = JSONArray()
                for (i in 0 until a.items.length()) a.items.getJSONObject(i).takeIf { !it.optBoolean("done") }
                    ?.takeIf { it.optString("date").let { d -> d.isBlank() || d in start..end } }?.let { shown.put(it) }
                JSONObject().put("google", s.getBoolean("google")).put("error", a.agendaError).put("today", java.time.LocalDate.now().toString())
                    .put("items", shown).put("attention", a.attention).put("updates", JSONArray())
            }
            "GET /me/messages" -> JSONObject().put("messages", a.chat[q["thread"] ?: "nyla"] ?: JSONArray())
            "POST /me/messages" -> {
                val text = need(body, "text")
                a.chat.getOrPut("nyla") { JSONArray() }.put(JSONObject().put("from", "me").put("kind", "text").put("text", text).put("at", nowSecs()))
                acknowledge(a, text)
                JSONObject()
            }
            "GET /me/work" -> a.work
            "DELETE /me/reminders" -> {
                val up = a.work.getJSONArray("upcoming")
                find(up) { it.getInt("id").toString() == tail } ?: throw Fail(404, "That timer isn't there.")
                remove(up) { it.getInt("id").toString() == tail }; JSONObject()
            }
            "POST /me/seen" -> { a.conversations[need(body, "key")]?.put("unread", false); JSONObject() }
            "POST /me/alert-reply" -> { body.getInt("row"); log(a, "alert-reply", need(body, "text")); JSONObject() }
            "POST /me/conversations" -> {
                val key = need(body, "key")
                when (tail) {
                    "close" -> remove(a.waiting) { it.getString("key") == key }
                    "favorite" -> (a.conversations[key] ?: throw Fail(404, "No such conversation.")).put("favorite", body.getBoolean("favorite"))
                    else -> throw Fail(404, "No such endpoint.")
                }
                JSONObject()
            }
            "GET /me/conversations" -> JSONObject().put("chats", JSONArray(a.conversations.values.map {
                JSONObject().put("key", it.getString("key")).put("name", it.getString("label"))
                    .put("preview", it.getString("preview")).put("at", it.getDouble("at"))
            }))
            "POST /me/running-late" -> JSONObject().put("status", "Told them you're running ${body.optInt("minutes", 10)} minutes late.")
            "GET /me/weather" -> JSONObject().put("days", a.weather)
            "GET /me/aic" -> JSONObject().put("builds", a.builds)
            "POST /me/aic" -> when (tail) {
                "connect" -> JSONObject().put("url", "$url/oauth/aic")
                else -> {
                    val b = find(a.builds) { "builds/${it.getInt("id")}/share" == tail } ?: throw Fail(404, "That build isn't there any more.")
                    b.put("shared", body.getBoolean("enabled"))
                    if (body.optBoolean("reset")) b.put("link", "$url/b/${mediaId()}")
                    JSONObject().put("status", if (b.getBoolean("shared")) "shared" else "private")
                }
            }
            "DELETE /me/aic" -> { s.put("aic", false).put("aic_email", ""); userReply(a) }
            "GET /me/media" -> JSONObject().put("media", a.media)
            "POST /me/inbox" -> { a.conversations.values.forEach { it.put("unread", false) }; JSONObject() }
            "GET /me/inbox" -> {
                val lines = a.chat["nyla"] ?: JSONArray()
                val last = if (lines.length() > 0) lines.getJSONObject(lines.length() - 1) else null
                val nyla = JSONObject().put("key", "nyla").put("label", a.user.getString("assistant_name")).put("app", "")
                    .put("preview", last?.getString("text") ?: "").put("at", last?.getDouble("at") ?: 0.0)
                    .put("unread", last?.getString("from") == "nyla").put("brief", "").put("ready", false).put("favorite", false)
                JSONObject().put("nyla", nyla).put("conversations", JSONArray(a.conversations.values.sortedByDescending { it.getDouble("at") }))
            }
            "GET /me/waiting" -> JSONObject().put("waiting", a.waiting).put("promises", a.promises)
            "POST /me/promises" -> {
                val p = find(a.promises) { it.getInt("id").toString() == tail } ?: throw Fail(404, "No such promise.")
                p.put("status", need(body, "status"))
                remove(a.promises) { it.getInt("id").toString() == tail }; JSONObject()
            }
            "GET /me/thread" -> {
                val key = q["key"] ?: throw Fail(422, "Missing key.")
                val c = a.conversations[key] ?: throw Fail(404, "No such conversation.")
                JSONObject(c.toString()).put("messages", a.chat[key] ?: JSONArray())
            }
            "POST /me/device" -> { a.devices += need(body, "token"); JSONObject() }
            "DELETE /me/device" -> { a.devices -= need(body, "token"); JSONObject() }
            "POST /me/answer" -> {
                val id = body.getInt("id")
                if (id != 0 && !a.questions.remove(id)) throw Fail(409, "That question already closed.")
                a.chat.getOrPut("nyla") { JSONArray() }.put(JSONObject().put("from", "me").put("kind", "text")
                    .put("text", if (body.getBoolean("yes")) "Yes" else "No").put("at", nowSecs()))
                JSONObject()
            }
            "POST /me/handle" -> {
                val title = need(body, "title")
                a.work.getJSONArray("working").put(JSONObject().put("id", id()).put("task", title).put("step", "Starting"))
                log(a, "handle", title)
                JSONObject()
            }
            "POST /me/tasks" -> if (tail.isEmpty()) {
                val item = JSONObject().put("kind", "task").put("id", "t${id()}").put("title", need(body, "title"))
                    .put("date", body.optString("due")).put("due", body.optString("due"))
                a.items.put(item)
                JSONObject().put("id", item.getString("id")).put("caption", "Added")
            } else {
                val id = URLDecoder.decode(tail.substringBefore('/'), "UTF-8")
                val item = find(a.items) { it.getString("kind") == "task" && it.getString("id") == id } ?: throw Fail(404, "No such task.")
                item.put("done", tail.endsWith("/complete")); JSONObject()
            }
            "POST /me/google" -> JSONObject().put("url", "$url/oauth/google")
            "DELETE /me/google" -> { s.put("google", false).put("google_email", "").put("gmail", false); userReply(a) }
            "GET /me/plans" -> JSONObject().put("plans", a.plans[q["week"] ?: throw Fail(422, "Missing week.")] ?: JSONArray())
            else -> throw Fail(404, "No such endpoint.")
        }
    }

    /** Her plain acknowledgement of a chat line. */
    private fun acknowledge(a: Account, text: String) {
        a.chat.getOrPut("nyla") { JSONArray() }.put(JSONObject().put("from", "nyla").put("kind", "text")
            .put("text", "Got it: $text").put("at", nowSecs() + 0.001))
    }

    /** The photo part's bytes and the text part of a multipart/form-data body. */
    private fun multipart(raw: ByteArray, type: String): Pair<ByteArray?, String> {
        val boundary = ("--" + type.substringAfter("boundary=")).toByteArray(Charsets.ISO_8859_1)
        val text = String(raw, Charsets.ISO_8859_1)
        var photo: ByteArray? = null
        var caption = ""
        text.split(String(boundary, Charsets.ISO_8859_1)).forEach { part ->
            val head = part.substringBefore("\r\n\r\n")
            val content = part.substringAfter("\r\n\r\n", "").removeSuffix("\r\n")
            if (head.contains("name=\"photo\"")) photo = content.toByteArray(Charsets.ISO_8859_1)
            if (head.contains("name=\"text\"")) caption = String(content.toByteArray(Charsets.ISO_8859_1))
        }
        return photo to caption
    }
}
