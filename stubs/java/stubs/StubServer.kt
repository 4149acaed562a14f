// Stand-in plumbing shared by the stand-ins of the config server and of the web app's server:
// a small HTTP server on 127.0.0.1 (a free port) answering from the data file stubs/devices.json.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64

abstract class StubServer(val dataFile: File) : AutoCloseable {
    val data = JSONObject(dataFile.readText())
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** "http://127.0.0.1:port/" */
    val baseUrl: String get() = "http://127.0.0.1:${http.address.port}/"

    fun start(): StubServer {
        http.createContext("/") { ex ->
            try {
                handle(ex)
            } catch (e: Exception) {
                send(ex, 500, "text/plain", e.toString().toByteArray())
            } finally {
                ex.close()
            }
        }
        http.start()
        return this
    }

    override fun close() = http.stop(0)

    abstract fun handle(ex: HttpExchange)

    fun devices(): List<JSONObject> {
        val a = data.optJSONArray("devices") ?: JSONArray()
        return (0 until a.length()).map { a.getJSONObject(it) }
    }

    fun device(hash: String): JSONObject? = devices().firstOrNull { it.optString("hash") == hash }

    fun body(ex: HttpExchange): JSONObject =
        ex.requestBody.readBytes().toString(Charsets.UTF_8).let { if (it.isBlank()) JSONObject() else JSONObject(it) }

    /** the user and password of a Basic Authorization header, or null */
    fun basicAuth(ex: HttpExchange): Pair<String, String>? {
        val header = ex.requestHeaders.getFirst("Authorization") ?: return null
        if (!header.startsWith("Basic ")) return null
        val userPass = String(Base64.getDecoder().decode(header.substring(6).trim()), Charsets.ISO_8859_1)
        val i = userPass.indexOf(':')
        return if (i < 0) null else Pair(userPass.substring(0, i), userPass.substring(i + 1))
    }

    fun send(ex: HttpExchange, code: Int, contentType: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", contentType)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }

    fun sendJson(ex: HttpExchange, code: Int, json: JSONObject) =
        send(ex, code, "application/json", json.toString().toByteArray())

    /** a refusal the app shows: {"codigo":..,"mensaje":..} */
    fun refuse(ex: HttpExchange, code: Int, mensaje: String) =
        sendJson(ex, code, JSONObject().put("codigo", code).put("mensaje", mensaje))

    fun unauthorized(ex: HttpExchange) {
        ex.responseHeaders.set("WWW-Authenticate", "Basic realm=\"pgapp\"")
        send(ex, 401, "text/plain", "Unauthorized".toByteArray())
    }

    companion object {
        /** the data file: system property pgapp.stubs.data, else stubs/devices.json under the working directory */
        fun defaultDataFile() = File(System.getProperty("pgapp.stubs.data", "stubs/devices.json"))
    }
}
