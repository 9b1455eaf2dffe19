/*
 * Wraps each HTTP call the app makes to its server as a suspend function on one singleton object.
 * Most endpoints build a JSON body or path and go through get or post into send. send adds the
 * bearer token, runs the call through awaitResponse on the IO dispatcher and reads the whole body
 * as text. It then hands a JSONObject to the endpoint's parse lambda, folding status codes,
 * network failures and malformed replies into ApiResult. The byte fetches and download skip send
 * and return bytes, a file or null, and a 401 seen by send on a call with a token fires
 * onSignedOut.
 */
package com.zenritia.eva.net

import com.zenritia.eva.data.Profile
import com.zenritia.eva.data.Settings
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** The subset of the EVA server the app talks to. All paths are relative to BASE. */
object Api {

    /** The server; the system property `eva.api.base` points the app at another one. */
    private val BASE = System.getProperty("eva.api.base") ?: "https://api.assistant.example"

    /**
     * Content type for every JSON request body built here; the multipart photo upload sets its own
     * types per part.
     */
    private val JSON = "application/json".toMediaType()

    /**
     * Shared by every request in this object, including the byte fetches and download, so the
     * 10-second connect and 45-second read timeouts apply everywhere; a stalled read ends as an
     * IOException, which send turns into the can't-reach-server error.
     */
    internal val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .build()

    /** Called when an authenticated request comes back 401 (token no longer valid). */
    var onSignedOut: () -> Unit = {}

    // ── Auth ────────────────────────────────────────────────────────────────

    /** Step 1 of sign-in: sends the phone number and invite code to start verification. */
    suspend fun authStart(phone: String, inviteCode: String): ApiResult<Boolean> {
        // authVerify takes the same phone and invite code again, so the caller supplies both
        // values to each of the two steps.
        val body = JSONObject().put("phone", phone).put("invite_code", inviteCode)
        // No token is passed, so no Authorization header is added and a 401 here gets the general
        // error branch instead of firing onSignedOut; a reply without a boolean sent fails as an
        // unexpected reply.
        return post("/auth/start", null, body) { it.getBoolean("sent") }
    }

    /** Step 2: exchange the SMS code for a session token + profile. */
    suspend fun authVerify(
        phone: String,
        code: String,
        inviteCode: String,
        name: String,
        assistantName: String,
    ): ApiResult<Pair<String, Profile>> {
        val body = JSONObject()
            .put("phone", phone)
            .put("code", code)
            .put("invite_code", inviteCode)
            .put("name", name)
            .put("assistant_name", assistantName)
        // Both token and user are required, so if either is missing the result is an Err, never a
        // half-filled pair.
        return post("/auth/verify", null, body) {
            it.getString("token") to profile(it.getJSONObject("user"))
        }
    }

    // ── Account ─────────────────────────────────────────────────────────────

    suspend fun me(token: String): ApiResult<Profile> =
        get("/me", token) { profile(it.getJSONObject("user")) }

    /** Asks the server to provision the agent's number. */
    suspend fun provision(token: String): ApiResult<Profile> =
        post("/me/provision", token, JSONObject()) { profile(it.getJSONObject("user")) }

    /** Asks the server to resend the welcome message. */
    suspend fun resendWelcome(token: String): ApiResult<Unit> =
        post("/me/resend-welcome", token, JSONObject()) { }

    /**
     * The server's array order is reversed before returning, so an events array [a, b, c] comes
     * back as [c, b, a].
     */
    suspend fun activity(token: String): ApiResult<List<Event>> =
        get("/me/activity", token) { body ->
            val arr = body.getJSONArray("events")
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // A missing type, detail or at makes the whole call fail as an unexpected reply.
                Event(
                    o.getString("type"),
                    o.getString("detail"),
                    o.getDouble("at"),
                )
            }.reversed() // newest events first
        }

    /** PATCH settings: any `null` leaves that setting unchanged. */
    suspend fun updateSettings(
        token: String,
        replyToMe: Boolean? = null,
        smsAccess: Boolean? = null,
        emailAccess: Boolean? = null,
        missedCallAfter: Int? = null,
        dndCalls: Boolean? = null,
        dndTexts: Boolean? = null,
        resultsBySms: Boolean? = null,
        pileupCallsPerDay: Int? = null,
        autoWork: Boolean? = null,
        gmail: Boolean? = null,
    ): ApiResult<Profile> {
        // Only keys for non-null arguments are added: updateSettings(t, dndCalls = true) sends
        // {"dnd_calls":true}, and a call with only the token sends {} as the PATCH body.
        val body = JSONObject()
        if (autoWork != null) body.put("auto_work", autoWork)
        if (resultsBySms != null) body.put("results_by_sms", resultsBySms)
        if (pileupCallsPerDay != null) body.put("pileup_calls_per_day", pileupCallsPerDay)
        if (replyToMe != null) body.put("reply_to_me", replyToMe)
        if (smsAccess != null) body.put("sms_access", smsAccess)
        if (emailAccess != null) body.put("email_access", emailAccess)
        if (missedCallAfter != null) body.put("missed_call_after", missedCallAfter)
        if (dndCalls != null) body.put("dnd_calls", dndCalls)
        if (dndTexts != null) body.put("dnd_texts", dndTexts)
        if (gmail != null) body.put("gmail", gmail)
        // Goes through send directly because get and post only build GET and POST requests; the
        // reply's user object becomes the returned Profile.
        return send(
            Request.Builder().url("$BASE/me/settings")
                .patch(body.toString().toRequestBody(JSON)),
            token,
        ) { profile(it.getJSONObject("user")) }
    }

    /** PATCH the assistant's profile: only the non-null fields change. */
    suspend fun updateProfile(
        token: String,
        assistantName: String? = null,
        assistantRole: String? = null,
        assistantMood: String? = null,
        speechRate: Double? = null,
    ): ApiResult<Profile> {
        // Same pattern as updateSettings: passing only speechRate = 1.25 sends
        // {"speech_rate":1.25}.
        val body = JSONObject()
        if (assistantName != null) body.put("assistant_name", assistantName)
        if (assistantRole != null) body.put("assistant_role", assistantRole)
        if (assistantMood != null) body.put("assistant_mood", assistantMood)
        if (speechRate != null) body.put("speech_rate", speechRate)
        return send(
            Request.Builder().url("$BASE/me/profile").patch(body.toString().toRequestBody(JSON)),
            token,
        ) { profile(it.getJSONObject("user")) }
    }

    // ── Now / Feed ──────────────────────────────────────────────────────────

    suspend fun browserStatus(token: String): ApiResult<BrowserStatus> =
        get("/me/browser", token) {
            // state and tabs are required; title and status fall back to empty strings and
            // waitingSignIn to false. isNull is true both for a JSON null and for a missing key,
            // so task and thumbnail come back null in either case.
            BrowserStatus(
                state = it.getString("state"),
                tabs = it.getJSONArray("tabs").items { t ->
                    BrowserTab(
                        t.getString("tab_id"), t.getString("url"), t.optString("title", ""),
                        t.optString("status", ""),
                        if (t.isNull("task")) null else t.getString("task"),
                        if (t.isNull("thumbnail")) null else t.getString("thumbnail"),
                    )
                },
                waitingSignIn = it.optBoolean("waiting_sign_in", false),
            )
        }

    /**
     * Mapping is left to Now.from; if it throws a JSONException, send turns that into the
     * unexpected-reply error.
     */
    suspend fun now(token: String): ApiResult<Now> =
        get("/me/now", token) { Now.from(it.getJSONObject("now")) }

    /** The current task can be JSON null; the three lists are required. */
    suspend fun feed(token: String): ApiResult<Feed> =
        get("/me/feed", token) { body ->
            Feed(
                current = if (body.isNull("current")) null else body.getJSONObject("current").let {
                    // Because isNull also covers a missing current key, an absent and a null
                    // current both map to null; inside it only task is required.
                    CurrentTask(it.getString("task"), it.optString("ago", ""), it.optString("activity", ""))
                },
                done = body.getJSONArray("done").items {
                    // Each done entry needs only task; result, status and ago fall back to empty
                    // strings.
                    DoneTask(it.getString("task"), it.optString("result", ""), it.optString("status", ""), it.optString("ago", ""))
                },
                activity = body.getJSONArray("activity").items { ActivityStep(it.getString("text"), it.optString("ago", "")) },
                decisions = body.getJSONArray("decisions").items {
                    Decision(it.optString("kind", ""), it.getString("text"), it.optString("ago", ""))
                },
            )
        }

    /**
     * An empty JSON object is sent and the reply fields are ignored, but a non-blank 2xx body must
     * still parse as a JSON object, since send parses it before the empty lambda runs.
     */
    suspend fun browserDone(token: String): ApiResult<Unit> =
        post("/me/browser/done", token, JSONObject()) { }

    // ── Browser logins ──────────────────────────────────────────────────────

    suspend fun logins(token: String): ApiResult<List<SavedLogin>> =
        get("/me/logins", token) { body ->
            val arr = body.getJSONArray("logins")
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // All three fields are required; no password field is read in this mapping.
                SavedLogin(
                    id = o.getString("id"),
                    site = o.getString("site"),
                    username = o.getString("username"),
                )
            }
        }

    /**
     * Success here rests only on a 2xx status; the reply's content is not read.
     */
    suspend fun addLogin(
        token: String, site: String, username: String, password: String,
    ): ApiResult<Unit> =
        post("/me/logins", token, JSONObject()
            .put("site", site).put("username", username).put("password", password)
        ) { }

    /**
     * A DELETE with no body, built by hand since there is no delete helper; the id goes into the
     * path as given.
     */
    suspend fun deleteLogin(token: String, id: String): ApiResult<Unit> =
        send(Request.Builder().url("$BASE/me/logins/$id").delete(), token) { }

    // ── SMS conversations ──────────────────────────────────────────────────

    suspend fun sendSms(
        token: String, sender: String, body: String,
        name: String = "", app: String = "", thread: String = "", outgoing: Boolean = false,
        image: String = "", convo: String = "", audio: String = "", audioType: String = "",
    ): ApiResult<Unit> =
        post("/me/sms", token, JSONObject()
            .put("sender", sender).put("body", body).put("name", name).put("app", app)
            .put("thread", thread).put("outgoing", outgoing).put("image", image)
            .put("convo", convo).put("audio", audio).put("audio_type", audioType)
        ) { }

    /** An audio attachment, as raw bytes. */
    suspend fun audio(token: String, name: String): ByteArray? =
        withContext(Dispatchers.IO) {
            // Skips send, so there is no JSON parsing and a 401 returns null without firing
            // onSignedOut; a non-2xx status, a missing body and an IOException all give the same
            // null.
            try {
                // URLEncoder uses form encoding, so a name such as voice note.m4a becomes
                // voice+note.m4a in the path.
                val request = Request.Builder()
                    .url("$BASE/me/audio/${URLEncoder.encode(name, "UTF-8")}")
                    .addHeader("Authorization", "Bearer $token")
                    .build()
                // bytes() reads the whole body into memory; use closes the response on every path,
                // including the null branch.
                client.newCall(request).awaitResponse().use { if (it.isSuccessful) it.body?.bytes() else null }
            } catch (e: IOException) {
                null
            }
        }

    /**
     * The server's status string is returned as is; a reply without it fails as unexpected.
     */
    suspend fun mergeThreads(token: String, key: String, into: String): ApiResult<String> =
        post("/me/threads/merge", token, JSONObject()
            .put("key", key).put("into", into)
        ) { it.getString("status") }

    /** Upload a JPEG photo together with a line of text. */
    suspend fun sendPhoto(token: String, jpeg: ByteArray, text: String): ApiResult<String> {
        // A two-part form: the JPEG bytes under photo with the fixed file name photo.jpg, and the
        // text as a plain field; the multipart body carries its own content type, so JSON isn't
        // used.
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("photo", "photo.jpg", jpeg.toRequestBody("image/jpeg".toMediaType()))
            .addFormDataPart("text", text)
            .build()
        // A missing id is not an error: the result is then Ok with an empty string.
        return send(Request.Builder().url("$BASE/me/photo").post(body), token) { it.optString("id", "") }
    }

    /** A photo attachment, as raw bytes. */
    suspend fun photo(token: String, id: String): ByteArray? =
        withContext(Dispatchers.IO) {
            // Same contract as audio: null for any non-2xx status, missing body or IOException,
            // with the id form-encoded into the path.
            try {
                val request = Request.Builder()
                    .url("$BASE/me/photo/${URLEncoder.encode(id, "UTF-8")}")
                    .addHeader("Authorization", "Bearer $token")
                    .build()
                client.newCall(request).awaitResponse().use { if (it.isSuccessful) it.body?.bytes() else null }
            } catch (e: IOException) {
                null
            }
        }

    /** Spoken audio for a line of typed text, as raw bytes. */
    suspend fun speech(token: String, text: String): ByteArray? =
        withContext(Dispatchers.IO) {
            // Unlike audio and photo this is a POST with a JSON body, but it too returns raw reply
            // bytes or null rather than an ApiResult.
            try {
                val request = Request.Builder()
                    .url("$BASE/me/speech")
                    .addHeader("Authorization", "Bearer $token")
                    .post(JSONObject().put("text", text).toString().toRequestBody(JSON))
                    .build()
                client.newCall(request).awaitResponse().use { if (it.isSuccessful) it.body?.bytes() else null }
            } catch (e: IOException) {
                null
            }
        }

    /** Post the phone's call history for the server to ingest. */
    suspend fun calls(token: String, calls: List<JSONObject>): ApiResult<Unit> =
        post("/me/calls", token, JSONObject().put("calls", JSONArray(calls))) { }

    // ── Work (inbox) ────────────────────────────────────────────────────────

    /** Post incoming texts for the server to ingest. */
    suspend fun texts(token: String, texts: List<JSONObject>): ApiResult<Unit> =
        post("/me/texts", token, JSONObject().put("texts", JSONArray(texts))) { }

    suspend fun setLocation(token: String, lat: Double, lon: Double, place: String): ApiResult<Unit> =
        post("/me/location", token, JSONObject()
            .put("lat", lat).put("lon", lon).put("place", place)
        ) { }

    /** The phone reports how a reply went, so the agent knows. */
    suspend fun replyResult(
        token: String, row: Int, how: String, text: String,
    ): ApiResult<Unit> =
        post("/me/reply-result", token, JSONObject()
            .put("row", row).put("how", how).put("text", text)
        ) { }

    /**
     * The reply's user object comes back as the Profile, so the caller gets the settings as the
     * server now holds them.
     */
    suspend fun setEmailAccount(
        token: String, host: String, port: Int, username: String, password: String,
    ): ApiResult<Profile> =
        post("/me/connectors/email", token, JSONObject()
            .put("host", host).put("port", port)
            .put("username", username).put("password", password)
        ) { profile(it.getJSONObject("user")) }

    /**
     * A DELETE with no body; the reply must still carry user, or the result is an Err even after a
     * 2xx.
     */
    suspend fun disconnectEmail(token: String): ApiResult<Profile> =
        send(Request.Builder().url("$BASE/me/connectors/email").delete(), token) {
            profile(it.getJSONObject("user"))
        }

    /** Tick a calendar item off (or undo). */
    suspend fun calendarSetDone(token: String, id: Int, done: Boolean): ApiResult<Unit> =
        send(Request.Builder().url("$BASE/me/calendar/$id")
            .patch(JSONObject().put("done", done).toString().toRequestBody(JSON)), token) { }

    /** Events and reminders between [start] and [end]. */
    suspend fun agenda(token: String, start: String, end: String): ApiResult<Agenda> =
        get("/me/agenda?start=$start&end=$end", token) { body ->
            Agenda(
                google = body.optBoolean("google"),
                error = body.optString("error", ""),
                today = body.optString("today", ""),
                items = body.getJSONArray("items").items {
                    AgendaItem(
                        it.getString("kind"), it.getString("id"), it.getString("title"),
                        it.optString("notes", ""), it.optString("date", ""), it.optString("time", ""),
                        it.optString("end_time", ""), it.optString("location", ""),
                        it.optBoolean("overdue"), it.optBoolean("undated"), it.optString("due", ""),
                        it.optString("recurrence", ""), it.optString("source", ""), it.optBoolean("working"),
                    )
                },
                attention = body.getJSONArray("attention").items {
                    Attention(
                        it.getString("kind"), it.optString("qkind", ""), it.getString("text"),
                        it.optString("detail", ""), it.optBoolean("answerable"), it.optString("ago", ""),
                    )
                },
                updates = body.getJSONArray("updates").items {
                    Update(it.optString("kind", ""), it.getString("text"), it.optString("ago", ""))
                },
            )
        }

    /** The chat history for one thread. */
    suspend fun messages(token: String, thread: String = "nyla"): ApiResult<List<ChatLine>> =
        get("/me/messages?thread=${URLEncoder.encode(thread, "UTF-8")}", token) { body ->
            val arr = body.getJSONArray("messages")
            (0 until arr.length()).map { ChatLine.from(arr.getJSONObject(it)) }
        }

    /** The work board: what she is working on, waiting on, and the timers coming up. */
    suspend fun work(token: String): ApiResult<Work> = get("/me/work", token, WorkMapper)

    /** Drop a reminder. */
    suspend fun cancelReminder(token: String, id: Int): ApiResult<Unit> =
        send(Request.Builder().url("$BASE/me/reminders/$id").delete(), token) { }

    suspend fun seen(token: String, key: String): ApiResult<Unit> =
        post("/me/seen", token, JSONObject().put("key", key)) { }

    suspend fun alertReply(token: String, row: Int, text: String): ApiResult<Unit> =
        post("/me/alert-reply", token, JSONObject().put("row", row).put("text", text)) { }

    // ── Results & browser uploads ──────────────────────────────────────────

    /** Fetch a work-result attachment into [dir]; the local file, or null. */
    suspend fun download(url: String, dir: File): File? =
        withContext(Dispatchers.IO) {
            // No Authorization header is added and url is used as is rather than joined to BASE; a
            // 401 here just gives null.
            try {
                client.newCall(Request.Builder().url(url).build()).awaitResponse().use { res ->
                    val body = res.body
                    // Returning null from use makes it the function's result, so on a non-2xx
                    // status or missing body no file is created.
                    if (!res.isSuccessful || body == null) return@use null
                    // The name is the last path segment with any query cut: …/files/report.pdf?v=2
                    // gives report.pdf, while …/files/ leaves a blank name, so download is used;
                    // an existing file of that name in dir is overwritten.
                    val file = File(dir, url.substringAfterLast('/').substringBefore('?').ifBlank { "download" })
                    // The body is streamed to disk instead of held in memory; an IOException
                    // midway is caught below and returns null, and the partly written file is not
                    // deleted.
                    file.outputStream().use { out -> body.byteStream().copyTo(out) }
                    file
                }
            } catch (e: IOException) {
                null
            }
        }

    /** Close a conversation thread. */
    suspend fun closeThread(token: String, key: String): ApiResult<Unit> =
        post("/me/conversations/close", token, JSONObject().put("key", key)) { }

    suspend fun setConversationFavorite(token: String, key: String, favorite: Boolean): ApiResult<Unit> =
        post("/me/conversations/favorite", token, JSONObject().put("key", key).put("favorite", favorite)) { }

    /** Tell the server the user is running [minutes] late. */
    suspend fun runningLate(token: String, minutes: Int = 10): ApiResult<String> =
        post(
            "/me/running-late", token,
            JSONObject().put("minutes", minutes),
        ) { it.getString("status") }

    /** The weather, keyed by day. */
    suspend fun weather(token: String): ApiResult<Map<String, DayWeather>> =
        get("/me/weather", token, WeatherMapper)

    /** The user's AIC builds. */
    suspend fun aicBuilds(token: String): ApiResult<List<AicBuild>> =
        get("/me/aic/builds", token) { body ->
            val arr = body.getJSONArray("builds")
            (0 until arr.length()).map { arr.getJSONObject(it).toBuild() }
        }

    /** Flip a build's public share link; returns that build, freshly read. */
    suspend fun aicShare(token: String, id: Int, enabled: Boolean, reset: Boolean = false): ApiResult<AicBuild> {
        // The share reply's status string is parsed, but only whether the call succeeded is used.
        val flipped = post(
            "/me/aic/builds/$id/share",
            token,
            JSONObject().put("enabled", enabled).put("reset", reset),
            parse = { it.getString("status") },
        )
        // An Err from the share call is returned at once and the build list is not fetched.
        when (flipped) {
            is ApiResult.Ok -> {}
            is ApiResult.Err -> return flipped
        }
        // Rereads the whole build list and picks the entry with the requested id; if it is gone
        // the result is an Err with a message, and an Err from the list call is passed through.
        return when (val builds = aicBuilds(token)) {
            is ApiResult.Ok -> builds.value.firstOrNull { it.id == id }?.let { ApiResult.Ok(it) }
                ?: ApiResult.Err("That build isn't there any more.")
            is ApiResult.Err -> builds
        }
    }

    /** The user's media library. */
    suspend fun media(token: String): ApiResult<List<MediaItem>> =
        get("/me/media", token) { body ->
            val arr = body.getJSONArray("media")
            (0 until arr.length()).map { arr.getJSONObject(it).toMedia() }
        }

    /** Mark the whole inbox read. */
    suspend fun readAll(token: String): ApiResult<Unit> =
        post("/me/inbox/read-all", token, JSONObject()) { }

    suspend fun waiting(token: String): ApiResult<WaitingView> =
        get("/me/waiting", token, WaitingViewMapper)

    suspend fun setPromise(token: String, id: Int, status: String): ApiResult<Unit> =
        post("/me/promises/$id", token, JSONObject().put("status", status)) { }

    /**
     * nyla must be an object and conversations an array; both go through inboxItem, where only key
     * and label are required.
     */
    suspend fun inbox(token: String): ApiResult<Inbox> =
        get("/me/inbox", token) { body ->
            Inbox(inboxItem(body.getJSONObject("nyla")), body.getJSONArray("conversations").items(::inboxItem))
        }

    /**
     * The key is form-encoded into the query; ThreadViewMapper is passed to send as the parse
     * function.
     */
    suspend fun thread(token: String, key: String): ApiResult<ThreadView> =
        get("/me/thread?key=${URLEncoder.encode(key, "UTF-8")}", token, ThreadViewMapper)

    /** One row per person/group conversation. */
    suspend fun conversations(token: String): ApiResult<List<Conversation>> =
        get("/me/conversations", token) { body ->
            val arr = body.getJSONArray("chats")
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // The server field name fills label; key, preview and at are required as well.
                Conversation(
                    key = o.getString("key"),
                    label = o.getString("name"),
                    preview = o.getString("preview"),
                    at = o.getDouble("at"),
                )
            }
        }

    /** Send a chat message. `screen` is cut to 4000 characters and
     *  `screenApp` to 100. */
    suspend fun sendMessage(
        token: String,
        text: String,
        voice: Boolean = false,
        screen: String = "",
        screenApp: String = "",
    ): ApiResult<Unit> =
        post("/me/messages", token, JSONObject()
            .put("text", text)
            .put("voice", voice)
            .put("screen", screen.take(4000))
            .put("screen_app", screenApp.take(100))
        ) { }

    // ── Device & results ────────────────────────────────────────────────────

    /** Register this device's push token. */
    suspend fun registerDevice(token: String, pushToken: String): ApiResult<Unit> =
        post("/me/device", token, JSONObject().put("token", pushToken)) { }

    /** Unregister this device's push token. */
    suspend fun forgetDevice(token: String, pushToken: String): ApiResult<Unit> =
        send(Request.Builder().url("$BASE/me/device")
            .delete(JSONObject().put("token", pushToken).toString().toRequestBody(JSON)), token) { }

    /** Answer yes/no for item `id`, or pick a `choice` for it. */
    suspend fun answer(token: String, yes: Boolean, id: Int = 0, choice: Int = 0): ApiResult<Unit> =
        post(
            "/me/answer",
            token,
            JSONObject().put("yes", yes).put("id", id).put("choice", choice),
        ) { }

    /** Hand a task to the agent. */
    suspend fun handle(
        token: String, title: String, notes: String, taskId: String,
    ): ApiResult<Unit> =
        post(
            "/me/handle", token,
            JSONObject().put("title", title).put("notes", notes).put("task_id", taskId),
        ) { }

    /** Create a task. */
    suspend fun addTask(token: String, title: String, due: String): ApiResult<Pair<String, String>> =
        post("/me/tasks", token, JSONObject().put("title", title).put("due", due)) {
            // Both values fall back to empty strings, so a 2xx reply without them is still Ok with
            // ("", "").
            it.optString("id", "") to it.optString("caption", "")
        }

    /**
     * The id is form-encoded into its path segment, and the reply fields are ignored.
     */
    suspend fun completeTask(token: String, id: String): ApiResult<Unit> =
        post("/me/tasks/${URLEncoder.encode(id, "UTF-8")}/complete", token, JSONObject()) { }

    suspend fun reopenTask(token: String, id: String): ApiResult<Unit> =
        post("/me/tasks/${URLEncoder.encode(id, "UTF-8")}/reopen", token, JSONObject()) { }

    /** One call for any done-able item — a calendar event or a task:
     *  tasks complete/reopen, events keep their direct PATCH. */
    suspend fun setItemDone(token: String, item: AgendaItem, done: Boolean): ApiResult<Unit> =
        if (item.kind == "task") {
            // Only kind "task" goes to the task endpoints; every other kind, including an empty
            // one, goes to the calendar PATCH.
            if (done) completeTask(token, item.id) else reopenTask(token, item.id)
        } else {
            // The calendar endpoint takes an Int, so the item's id must be a decimal integer
            // string; toInt runs before any request is made.
            calendarSetDone(token, item.id.toInt(), done)
        }

    /** Begin Google linking: returns the URL to open. */
    suspend fun googleConnectUrl(token: String): ApiResult<String> =
        post("/me/google/connect", token, JSONObject()) { it.getString("url") }

    /**
     * A DELETE with no body; the reply must carry user, which becomes the returned Profile.
     */
    suspend fun googleDisconnect(token: String): ApiResult<Profile> =
        send(Request.Builder().url("$BASE/me/google").delete(), token) {
            profile(it.getJSONObject("user"))
        }

    /** Begin AIC linking: returns the URL to open. */
    suspend fun aicConnectUrl(token: String): ApiResult<String> =
        post("/me/aic/connect", token, JSONObject()) { it.getString("url") }

    suspend fun aicDisconnect(token: String): ApiResult<Profile> =
        send(Request.Builder().url("$BASE/me/aic").delete(), token) {
            profile(it.getJSONObject("user"))
        }

    /** Get a link for the live browser viewer. */
    suspend fun browserViewLink(token: String): ApiResult<String> =
        post("/me/browser/view", token, JSONObject()) { it.getString("url") }

    /** Send a question to the running browser session. */
    suspend fun browserAsk(token: String, text: String): ApiResult<Unit> =
        post("/me/browser/ask", token, JSONObject().put("text", text)) { }

    suspend fun browserClose(token: String): ApiResult<Unit> =
        post("/me/browser/close", token, JSONObject()) { }

    /** The week's plans, each labelled with its date range; [week] is the Monday. */
    suspend fun weekPlansFor(token: String, week: String): ApiResult<List<Goal>> =
        get("/me/plans?week=$week", token) { body ->
            body.getJSONArray("plans").items { Goal(it.getString("start"), it.getString("end"), it.getString("body")) }
        }

    // ── Internals ───────────────────────────────────────────────────────────

    internal fun profile(o: JSONObject) = Profile(
        name = o.getString("name"),
        phone = o.getString("phone"),
        assistantName = o.getString("assistant_name"),
        agentNumber = if (o.isNull("agent_number")) null else o.getString("agent_number"),
        settings = o.optJSONObject("settings")?.let { s ->
            Settings(
                replyToMe = s.optBoolean("reply_to_me", true),
                browser = s.optBoolean("browser", false),
                assistantRole = s.optString("assistant_role", ""),
                assistantMood = s.optString("assistant_mood", ""),
                speechRate = s.optDouble("speech_rate", 1.0),
                smsAccess = s.optBoolean("sms_access", false),
                emailAccess = s.optBoolean("email_access", false),
                google = s.optBoolean("google", false),
                googleEmail = s.optString("google_email", ""),
                googleAvailable = s.optBoolean("google_available", false),
                gmail = s.optBoolean("gmail", false),
                missedCallAfter = s.optInt("missed_call_after", 3),
                dndCalls = s.optBoolean("dnd_calls", false),
                dndTexts = s.optBoolean("dnd_texts", false),
                aic = s.optBoolean("aic", false),
                aicEmail = s.optString("aic_email", ""),
                aicAvailable = s.optBoolean("aic_available", false),
                credits = s.optInt("credits", 0),
                resultsBySms = s.optBoolean("results_by_sms", false),
                pileupCallsPerDay = s.optInt("pileup_calls_per_day", 4),
                autoWork = s.optBoolean("auto_work", true),
            )
        } ?: Settings(),
    )

    /**
     * Only key and label are required; the rest fall back to empty strings, 0.0 or false, since
     * optBoolean without a default gives false.
     */
    private fun inboxItem(o: JSONObject) = InboxItem(
        o.getString("key"), o.getString("label"), o.optString("app", ""), o.optString("preview", ""),
        o.optDouble("at", 0.0), o.optBoolean("unread"), o.optString("brief", ""), o.optBoolean("ready"),
        o.optBoolean("favorite"),
    )

    /**
     * id and title are required; price_usd falls back to 0.0 when missing or not numeric.
     */
    private fun JSONObject.toBuild() = AicBuild(
        getInt("id"), getString("title"), optString("status", ""), optString("link", ""),
        optBoolean("shared"), optDouble("price_usd", 0.0),
    )

    /**
     * id, key, kind and ref are required, so one entry lacking any of them fails the whole media
     * call.
     */
    private fun JSONObject.toMedia() = MediaItem(
        getInt("id"), getString("key"), optString("who", ""), optDouble("at", 0.0),
        getString("kind"), getString("ref"), optString("text", ""),
    )

    /**
     * Maps elements in order; a non-object element makes getJSONObject throw, which fails the
     * whole response.
     */
    private fun <T> JSONArray.items(parse: (JSONObject) -> T): List<T> =
        (0 until length()).map { parse(getJSONObject(it)) }

    /**
     * Callers may already have appended a query to path, as agenda and messages do; BASE is simply
     * prepended.
     */
    private suspend fun <T> get(path: String, token: String?, parse: (JSONObject) -> T): ApiResult<T> =
        send(Request.Builder().url("$BASE$path").get(), token, parse)

    /**
     * The body is always serialised JSON, even when it is {}, so every POST here carries the JSON
     * content type.
     */
    private suspend fun <T> post(
        path: String,
        token: String?,
        body: JSONObject,
        parse: (JSONObject) -> T,
    ): ApiResult<T> =
        send(Request.Builder().url("$BASE$path")
            .post(body.toString().toRequestBody(JSON)), token, parse)

    /**
     * Callers pass an unbuilt Request.Builder so the Authorization header can still be added
     * before build().
     */
    private suspend fun <T> send(
        builder: Request.Builder,
        token: String?,
        parse: (JSONObject) -> T,
    ): ApiResult<T> {
        // Only the two auth calls pass a null token, so only they go without the header.
        if (token != null) builder.addHeader("Authorization", "Bearer $token")
        return try {
            // Both the network wait and the body read run on Dispatchers.IO because string()
            // blocks; use closes the response inside this block, so only the code and text leave
            // it.
            val (code, text) = withContext(Dispatchers.IO) {
                client.newCall(builder.build()).awaitResponse().use {
                    // A missing body reads as an empty string, which the 2xx branch then treats as
                    // {}.
                    it.code to (it.body?.string() ?: "")
                }
            }
            // Any 2xx is success and parse runs back on the caller's context: a 204 with an empty
            // body parses as {} so the Unit endpoints succeed, while a lambda calling
            // getString("url") would throw and land in the JSONException catch.
            if (code in 200..299) {
                ApiResult.Ok(parse(JSONObject(text.ifBlank { "{}" })))
            } else if (code == 401 && token != null) {
                // Session is gone: let the app react.
                onSignedOut()
                // onSignedOut has already run on the caller's context by the time this Err is
                // returned, once for each 401 reply.
                ApiResult.Err("You've been signed out.", 401)
            } else {
                // Other statuses, and a 401 on the token-less auth calls, prefer the server's
                // detail text; a 500 with an HTML body has none, giving Something went wrong
                // (500).
                ApiResult.Err(errorDetail(text) ?: "Something went wrong ($code).", code)
            }
        } catch (e: IOException) {
            // Covers connection failures and timeouts reported through onFailure; this Err carries
            // no status code.
            ApiResult.Err("Can't reach the server. Check your connection.")
        } catch (e: JSONException) {
            // Reached when a 2xx body isn't a JSON object or the parse lambda misses a required
            // field or gets a wrong type.
            ApiResult.Err("Unexpected reply from the server.")
        }
    }

    /** The server's non-blank "detail" message, if the error body carries one. */
    private fun errorDetail(text: String): String? =
        try {
            // optString gives an empty string when detail is absent, so takeIf turns that and a
            // whitespace-only detail into null; {"detail":"Code expired"} gives Code expired.
            JSONObject(text).optString("detail").takeIf { it.isNotBlank() }
        } catch (e: JSONException) {
            // A body that isn't a JSON object, including an empty one, ends up here.
            null
        }

    /** Runs the call asynchronously and suspends until it answers; cancelling the coroutine cancels the call. */
    internal suspend fun Call.awaitResponse(): Response = suspendCancellableCoroutine { cont ->
        cont.invokeOnCancellation { cancel() }
        // enqueue waits on OkHttp's own threads, so no coroutine thread is held while the request
        // is in flight; callers still wrap this in Dispatchers.IO because reading the body
        // afterwards blocks.
        enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // A failed call resumes the waiting coroutine with the IOException, which send and
                // the byte fetches catch.
                cont.resumeWithException(e)
            }

            // OkHttp calls this on one of its own threads; the coroutine resumes with the open
            // Response, so whoever awaits it must close it, which every caller here does with use.
            // A coroutine cancelled meanwhile never gets it, so it is closed here.
            @OptIn(ExperimentalCoroutinesApi::class)
            override fun onResponse(call: Call, response: Response) {
                cont.resume(response) { response.close() }
            }
        })
    }
}
