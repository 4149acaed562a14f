// Stand-in for the web app's server: api/config_app/config (the device's configuration from
// stubs/devices.json, for the device's own Basic credentials), the web app's page at each
// device's url_inicial, and the print jobs of api/printing/getrawimagen/<id> (the bytes of the
// job's image file) and api/printing/getraw/<id> (the job's raw ESC/POS bytes); <id> may also
// come as the query parameter "id".
package stubs

import com.sun.net.httpserver.HttpExchange
import org.json.JSONObject
import java.io.File

/**
 * Answers from the shared data file, choosing by path in handle. A POST to the config endpoint
 * returns chosen keys of the device whose hash matches, once the Basic credentials equal that
 * device's user and password. The printing paths look up a print job by id and send an image
 * file's bytes or hex-decoded raw bytes. Any other path is matched against each device's
 * url_inicial and gets a small HTML page.
 */
class WebAppServer(dataFile: File) : StubServer(dataFile) {

    override fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix("/")
        when {
            path == "api/config_app/config" && ex.requestMethod == "POST" -> config(ex)
            // This test must come before the getraw one, since "api/printing/getrawimagen/5" also
            // starts with "api/printing/getraw" and would otherwise give the id "imagen/5".
            path.startsWith("api/printing/getrawimagen") -> printJob(ex, path.removePrefix("api/printing/getrawimagen"), true)
            path.startsWith("api/printing/getraw") -> printJob(ex, path.removePrefix("api/printing/getraw"), false)
            else -> {
                val dev = devices().firstOrNull { it.optString("url_inicial").trim('/') == path.trim('/') }
                // The empty-path check stops the root from matching a device whose url_inicial
                // trims to nothing, such as "/".
                if (dev == null || path.isEmpty()) send(ex, 404, "text/plain", "Not found".toByteArray())
                else page(ex, dev)
            }
        }
    }

    private fun config(ex: HttpExchange) {
        val req = body(ex)
        val dev = device(req.optString("hash", ""))
        if (dev == null) {
            refuse(ex, 404, "Dispositivo no registrado")
            return
        }
        // The device is looked up before the credentials are checked, so an unknown hash gets 404
        // even without an Authorization header.
        if (basicAuth(ex) != Pair(dev.getString("user"), dev.getString("password"))) {
            unauthorized(ex)
            return
        }
        val resp = JSONObject()
        // Only these keys are copied, and a key the device lacks is left out of the reply rather
        // than sent as null.
        for (k in listOf("tipo", "limpiar_cache", "limpiar_cookies", "iniciar_auto", "pantalla_completa", "url_inicial",
                "nombre", "getnet_empcod", "getnet_termcod", "getnet_multiemp", "perm_gps", "perm_camera", "perm_bt")) {
            if (dev.has(k)) resp.put(k, dev.get(k))
        }
        sendJson(ex, 200, resp)
    }

    private fun page(ex: HttpExchange, dev: JSONObject) {
        val nombre = dev.optString("nombre")
        val html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>$nombre</title></head>" +
            "<body><h1>$nombre</h1><p>Dispositivo ${dev.optString("hash")}</p></body></html>"
        send(ex, 200, "text/html; charset=utf-8", html.toByteArray())
    }

    private fun printJob(ex: HttpExchange, rest: String, image: Boolean) {
        val id = rest.trim('/').ifEmpty { query(ex)["id"] ?: "" }
        val jobs = data.optJSONArray("print_jobs")
        val job = (0 until (jobs?.length() ?: 0)).map { jobs!!.getJSONObject(it) }.firstOrNull { it.optString("id") == id }
        when {
            job == null -> send(ex, 404, "text/plain", "No existe el trabajo de impresión $id".toByteArray())
            image && job.has("image") ->
                send(ex, 200, "image/png", File(dataFile.absoluteFile.parentFile, job.getString("image")).readBytes())
            !image && job.has("raw_hex") -> send(ex, 200, "application/octet-stream", hex(job.getString("raw_hex")))
            else -> send(ex, 404, "text/plain", "El trabajo $id no es de ese tipo".toByteArray())
        }
    }

    private fun query(ex: HttpExchange): Map<String, String> =
        (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }.associate {
            // The limit of 2 keeps an '=' inside the value, so "id=a=b" gives "a=b".
            val (k, v) = it.split('=', limit = 2)
            java.net.URLDecoder.decode(k, "UTF-8") to java.net.URLDecoder.decode(v, "UTF-8")
        }

    /**
     * Each pair of hex digits becomes one byte, so "1B40" gives 0x1B, 0x40, and an odd final digit
     * is dropped.
     */
    private fun hex(s: String) = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
