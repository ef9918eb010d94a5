/*
 * Stand-in for the Supabase backend, which cannot be had here: a small in-memory server of the
 * PostgREST calls under /rest/v1/<table> that SupabaseRemoteRegistry makes, and nothing more. It
 * listens on 127.0.0.1; tests start it in-process, runs with two devices start it on its own with
 * `main(port, key)`, and the app is pointed at it with zero.supabase.url and zero.supabase.key.
 */
package stubs.supabase

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class SupabaseStub(private val key: String, port: Int = 0) {
    private val tables = mutableMapOf<String, MutableList<JSONObject>>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val url: String
        get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/rest/v1/") { exchange -> exchange.use { answer(it) } }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    fun stop() = server.stop(0)

    /**
     * The rows of a table, to seed and to read back.
     */
    @Synchronized
    fun table(name: String): MutableList<JSONObject> = tables.getOrPut(name) { mutableListOf() }

    private fun answer(exchange: HttpExchange) {
        val headers = exchange.requestHeaders
        if (headers.getFirst("apikey") != key || headers.getFirst("Authorization") != "Bearer $key") {
            return reply(exchange, 401, JSONObject().put("message", "Invalid API key").toString())
        }
        val name = exchange.requestURI.path.removePrefix("/rest/v1/")
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.contains('=') }.map {
            val (field, value) = it.split('=', limit = 2)
            field to URLDecoder.decode(value, "UTF-8")
        }
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val prefer = headers.getFirst("Prefer").orEmpty()
        synchronized(this) {
            // A table that has never been seeded or written comes back empty here, whereas
            // PostgREST answers 404 for a table that does not exist.
            val rows = table(name)
            val matching = rows.filter { row -> query.all { (field, condition) -> matches(row, field, condition) } }
            when (exchange.requestMethod) {
                "GET" -> {
                    val params = query.toMap()
                    var result = matching
                    params["order"]?.let { order ->
                        val (column, direction) = order.split('.', limit = 2)
                        // Absent or null values compare as empty text, so they sort first
                        // ascending and last descending; PostgreSQL by default puts nulls last
                        // ascending and first descending.
                        result = result.sortedWith { a, b -> compare(a.opt(column), b.opt(column)) }
                        if (direction == "desc") result = result.reversed()
                    }
                    params["limit"]?.let { result = result.take(it.toInt()) }
                    val columns = params["select"]?.takeIf { it != "*" }?.split(',')
                    val selected = result.map { row -> if (columns == null) row else JSONObject(row, columns.toTypedArray()) }
                    reply(exchange, 200, JSONArray(selected).toString())
                }
                "POST" -> {
                    val keys = query.toMap()["on_conflict"]?.split(',')
                    val items = if (body.trimStart().startsWith("[")) JSONArray(body) else JSONArray().put(JSONObject(body))
                    val stored = mutableListOf<JSONObject>()
                    for (index in 0 until items.length()) {
                        val item = items.getJSONObject(index)
                        // Rows merge only when on_conflict names columns; PostgREST with
                        // merge-duplicates and no on_conflict uses the primary key, while here
                        // each item becomes a new row.
                        val existing = keys?.takeIf { "merge-duplicates" in prefer }?.let { columns ->
                            rows.firstOrNull { row -> columns.all { row.opt(it)?.toString() == item.opt(it)?.toString() } }
                        }
                        val row = existing ?: JSONObject()
                        item.keys().forEach { row.put(it, item.get(it)) }
                        if (!row.has("id")) row.put("id", UUID.randomUUID().toString())
                        if (!row.has("created_at")) row.put("created_at", now())
                        uidConflict(name, rows, row)?.let { return reply(exchange, 409, it) }
                        if (existing == null) rows += row
                        stored += row
                    }
                    if ("return=representation" in prefer) reply(exchange, 201, JSONArray(stored).toString()) else reply(exchange, 201, "")
                }
                "PATCH" -> {
                    val changes = JSONObject(body)
                    for (row in matching) {
                        val changed = JSONObject(row.toString())
                        changes.keys().forEach { changed.put(it, changes.get(it)) }
                        uidConflict(name, rows, changed)?.let { return reply(exchange, 409, it) }
                    }
                    matching.forEach { row -> changes.keys().forEach { row.put(it, changes.get(it)) } }
                    // Always 204 with no body, here and on DELETE; PostgREST returns the changed
                    // rows when Prefer asks for return=representation.
                    reply(exchange, 204, "")
                }
                "DELETE" -> {
                    rows.removeAll(matching.toSet())
                    reply(exchange, 204, "")
                }
                else -> reply(exchange, 405, "")
            }
        }
    }

    /**
     * zero_devices.uid is unique: another device holding the same uid is a conflict.
     */
    private fun uidConflict(table: String, rows: List<JSONObject>, row: JSONObject): String? {
        val uid = row.opt("uid")?.takeIf { it != JSONObject.NULL } ?: return null
        val taken = rows.any { it !== row && it.optString("device_id") != row.optString("device_id") && it.opt("uid") == uid }
        if (table != "zero_devices" || !taken) return null
        return JSONObject()
            .put("code", "23505")
            .put("message", "duplicate key value violates unique constraint \"zero_devices_uid_unique_idx\"")
            .toString()
    }

    private fun matches(row: JSONObject, field: String, condition: String): Boolean = when (field) {
        "select", "order", "limit", "on_conflict" -> true
        // or=(a.eq.x,b.eq.y)
        "or" -> condition.removePrefix("(").removeSuffix(")").split(',').any { part ->
            val (column, rest) = part.split('.', limit = 2)
            matches(row, column, rest)
        }
        else -> {
            val (operator, value) = condition.split('.', limit = 2)
            val actual = row.opt(field)?.takeIf { it != JSONObject.NULL }
            // An operator other than eq, gt or is matches no row, whereas PostgREST rejects the
            // request with a 400 error.
            when (operator) {
                "eq" -> actual?.toString() == value
                "gt" -> actual != null && compare(actual, value) > 0
                "is" -> value == "null" && actual == null
                else -> false
            }
        }
    }

    private fun compare(a: Any?, b: Any?): Int {
        val left = a?.toString()?.takeIf { a != JSONObject.NULL }.orEmpty()
        val right = b?.toString()?.takeIf { b != JSONObject.NULL }.orEmpty()
        val numbers = left.toDoubleOrNull() to right.toDoubleOrNull()
        return if (numbers.first != null && numbers.second != null) numbers.first!!.compareTo(numbers.second!!) else left.compareTo(right)
    }

    private fun reply(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
    }

    // The registry's own format, so that created_at=gt. compares as text.
    private fun now(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }
        .format(Date())
}

fun main(args: Array<String>) {
    val stub = SupabaseStub(args.getOrElse(1) { "zero-local-key" }, args.getOrElse(0) { "54321" }.toInt())
    println("Supabase stand-in at ${stub.url}")
}
