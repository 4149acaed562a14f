// Stand-in for the config server: validates a device code (POST {hash, disp_id, disp_info} with
// the config server's Basic credentials) and answers {"datos":{url,user,password}} with the web
// app's server (the stand-in WebAppServer) and that device's credentials from stubs/devices.json.
package stubs

import com.sun.net.httpserver.HttpExchange
import org.json.JSONObject
import java.io.File

class ConfigServer(dataFile: File, private val webAppUrl: String) : StubServer(dataFile) {

    /** the address the app's CONFIG_URL setting points at */
    val url: String get() = baseUrl + "api/config"
    val user: String get() = data.getJSONObject("config_server").getString("user")
    val password: String get() = data.getJSONObject("config_server").getString("password")

    override fun handle(ex: HttpExchange) {
        if (ex.requestMethod != "POST" || ex.requestURI.path != "/api/config") {
            send(ex, 404, "text/plain", "Not found".toByteArray())
            return
        }
        if (basicAuth(ex) != Pair(user, password)) {
            unauthorized(ex)
            return
        }
        val hash = body(ex).optString("hash", "")
        val dev = device(hash)
        if (dev == null) {
            refuse(ex, 404, "El código $hash no corresponde a ningún dispositivo")
            return
        }
        sendJson(ex, 200, JSONObject().put("datos", JSONObject()
            .put("url", webAppUrl)
            .put("user", dev.getString("user"))
            .put("password", dev.getString("password"))))
    }
}
