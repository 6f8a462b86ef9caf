/*
 * Keeps the schedule state as JSON in shared preferences and publishes it through a StateFlow,
 * fetching and changing it over HTTP with a bearer token. Each request captures a Ticket of base
 * URL, token and epoch. Changing the base or token bumps the epoch, clears the cached state and
 * resets the flow, so responses begun under an older session fail ensureCurrent. The flow, epoch
 * and init flag live in the companion behind one monitor, so every Repository instance shares
 * them. Incoming states pass StateVersionPolicy and prune before being stored and published.
 */
package app.braveren

import android.content.Context
import android.content.SharedPreferences
import java.net.HttpURLConnection
import java.net.URI
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

class Repository(context: Context) {
    // Snapshot of the session a request was started under.
    private data class Ticket(val base: String, val token: String, val epoch: Long)

    private val ctx = context.applicationContext
    private val prefs: SharedPreferences = ctx.getSharedPreferences("schedule", Context.MODE_PRIVATE)
    
    
    /**
     * Only the first instance seeds the shared flow from the cache; initialized is still false
     * here, so cachedUnlocked does not publish.
     */
    init {
        synchronized(monitor) {
            if (!initialized) {
                updates.value = cachedUnlocked()
                initialized = true
            }
        }
    }
companion object {
        private val monitor = Any()
        private val updates = MutableStateFlow(blankState())
        private var initialized = false
        // Bumped on every session change so stale responses can be rejected.
        private var epoch = 0L
    }
    val states: StateFlow<JSONObject> = updates
    /**
     * Callers must hold monitor; the new epoch makes every outstanding Ticket stale.
     */
    private fun invalidate() { epoch += 1; prefs.edit().remove("state").apply(); updates.value = blankState() }

    fun getPrefs(): SharedPreferences = prefs
    fun getBase(): String = prefs.getString("base", "https://schedule.example")!!
    fun setBase(value: String) { val uri = URI(value); require(uri.scheme == "https") { "请输入 HTTPS 服务地址" }; require(!uri.host.isNullOrBlank() && uri.userInfo == null && uri.rawQuery == null && uri.rawFragment == null) { "请输入有效的服务地址" }; val normalized = value.trimEnd('/'); synchronized(monitor) { if (normalized != getBase()) { prefs.edit().putString("base", normalized).apply(); invalidate() } } }
    fun getToken(): String = prefs.getString("token", "")!!
    fun setToken(value: String) { synchronized(monitor) { if (value != getToken()) { prefs.edit().putString("token", value).apply(); invalidate() } } }

    private fun ticket() = synchronized(monitor) { Ticket(getBase(), getToken(), epoch) }
    fun sessionEpoch(): Long = synchronized(monitor) { epoch }
    /**
     * True only if no session change happened since expected was read and a token is set.
     */
    fun isSession(expected: Long): Boolean = synchronized(monitor) { expected == epoch && getToken().isNotBlank() }
    /**
     * Does not lock itself; every caller wraps it in synchronized(monitor). Throwing
     * CancellationException lets coroutine callers treat a stale session as cancellation.
     */
    private fun ensureCurrent(t: Ticket) { if (t.epoch != epoch || t.base != getBase() || t.token != getToken()) throw kotlinx.coroutines.CancellationException("登录会话已改变") }

    /**
     * A missing or unparseable cache becomes a blank state; the pruned result is written back only
     * when blocks were removed.
     */
    private fun cachedUnlocked(): JSONObject {
        val loaded = runCatching { JSONObject(prefs.getString("state", null) ?: blankState().toString()) }
        val cached = loaded.getOrDefault(blankState())
        val oldCount = items(cached, "blocks").size
        prune(cached)
        if (items(cached, "blocks").size != oldCount) {
            prefs.edit().putString("state", cached.toString()).apply()
            if (initialized) updates.value = JSONObject(cached.toString())
        }
        return cached
    }

    fun cached(): JSONObject = synchronized(monitor) { cachedUnlocked() }
    /**
     * Mutates s in place, keeping blocks that are "scheduled" or whose expiresOn is today or
     * later; a "done" block that expired yesterday is dropped.
     */
    fun prune(s: JSONObject) { val blocks = items(s, "blocks"); s.put("blocks", JSONArray(blocks.filter { it.optString("state") == "scheduled" || !LocalDate.parse(it.getString("expiresOn")).isBefore(today()) })) }

    private fun accept(t: Ticket, incoming: JSONObject): JSONObject = synchronized(monitor) {
        ensureCurrent(t)
        val existing = cachedUnlocked()
        // Rejected input leaves the cache untouched and returns it; a missing revision counts as
        // 0.
        if (!StateVersionPolicy.canAccept(t.epoch, epoch, incoming.optLong("revision", 0L), existing.optLong("revision", 0L))) return@synchronized existing
        prune(incoming)
        prefs.edit().putString("state", incoming.toString()).apply()
        // A copy is published so later edits to the returned object do not change the flow's
        // value.
        updates.value = JSONObject(incoming.toString())
        incoming
    }

    /**
     * The session is checked before connecting and again after reading, so a response that arrives
     * after a login change is discarded. Non-2xx codes become ApiException carrying the body's
     * "error" and "details".
     */
    private suspend fun request(t: Ticket, path: String, method: String, body: JSONObject?): JSONObject = withContext(Dispatchers.IO) {
        if (t.base.isBlank()) throw IllegalArgumentException("请先配置服务地址")
        synchronized(monitor) { ensureCurrent(t) }
        val connection = URI("${t.base}/api$path").toURL().openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 8000
            connection.readTimeout = 8000
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Content-Type", "application/json")
            if (t.token.isNotBlank()) connection.setRequestProperty("Authorization", "Bearer ${t.token}")
            if (body != null) { connection.doOutput = true; connection.outputStream.use { it.write(body.toString().toByteArray()) } }
            val code = connection.responseCode
            // A null stream yields "{}", so an empty error still parses.
            val text = (if (code in 200..299) connection.inputStream else connection.errorStream)?.bufferedReader()?.use { it.readText() } ?: "{}"
            val json = JSONObject(text)
            synchronized(monitor) { ensureCurrent(t) }
            if (code !in 200..299) { val message = json.optString("error", "连接失败"); throw ApiException(code, message, json.optJSONObject("details")) }
            json
        } finally { connection.disconnect() }
    }

    suspend fun call(path: String, method: String = "GET", body: JSONObject? = null): JSONObject = request(ticket(), path, method, body)

    suspend fun refresh(): JSONObject { val t = ticket(); return accept(t, request(t, "/state", "GET", null)) }

    /**
     * Returns null when ReminderHttp.get yields null; accept still checks the ticket.
     */
    suspend fun refreshForReminder(): JSONObject? = withContext(Dispatchers.IO) { val t = ticket(); ReminderHttp.get("${t.base}/api/state", t.token, 5_000L)?.let { accept(t, JSONObject(it)) } }

    /**
     * Uses the state embedded under "_calendarState" if present, else refetches. Later failures
     * are wrapped, because the change already went through; cancellation passes unchanged. Returns
     * the mutation response.
     */
    suspend fun mutateAndRefresh(path: String, method: String, body: JSONObject?): JSONObject { val t = ticket(); val response = request(t, path, method, body); try { accept(t, response.optJSONObject("_calendarState") ?: request(t, "/state", "GET", null)) } catch (error: kotlinx.coroutines.CancellationException) { throw error } catch (error: Exception) { throw Exception("操作已提交，但同步未完成。请刷新确认结果，不要重复提交。", error) }; return response }

    /**
     * Clearing the token invalidates the session and cache before reminders are cancelled.
     */
    fun logout() { setToken(""); ReminderScheduler.cancelAll(ctx) }
}
