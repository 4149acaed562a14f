/*
 * Wraps OkHttp calls that configure a device and exchange JSON or raw bytes with a server.
 * cfgServer posts the device identity with basic auth to a config endpoint, stores the returned
 * server URL and credentials in PGAppConfig, then calls pgServer, which posts device details to
 * that server and copies the returned settings into PGAppConfig. postData and processPGReturn turn
 * HTTP replies into a JSONObject or an error, using PGException for error bodies that carry
 * "mensaje" and "codigo". getDataPG, getDataPGRaw and postDataPG send the WebView cookie for
 * PG_URL, so they rely on PG_URL having been set first.
 */
package uy.com.calsalio.utils

import android.webkit.CookieManager
import java.io.IOException
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Credentials
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONObject

class RestUtils {
    /**
     * One client instance is shared by every request this object makes.
     */
    val client = OkHttpClient()

    suspend fun cfgServer(): Result<String> {
        val json = JSONObject().apply {
            put("hash", PGAppConfig.INSTANCE.HASH)
            put("disp_id", PGAppConfig.INSTANCE.DISP_ID)
            put("disp_info", PGAppConfig.INSTANCE.DISP_INFO)
        }
        val credentials = Credentials.basic(PGAppConfig.INSTANCE.CONFIG_USER, PGAppConfig.INSTANCE.CONFIG_PASS)
        // Any failure is replaced by a generic message, so the caller never sees the server's own
        // text; a PGException additionally clears HASH.
        val datosJson = postData(PGAppConfig.INSTANCE.CONFIG_URL, json.toString(), credentials).getOrElse {
            if (it is PGException)
                PGAppConfig.INSTANCE.HASH = ""
            return Result.failure(Exception("No se pudo validar el código ingresado."))
        }
        // Without "datos" the stored PG_URL, user and password keep their previous values and
        // pgServer still runs with them; with it, all three keys must be present or getString
        // throws.
        if (datosJson.has("datos")) {
            val datos = datosJson.getJSONObject("datos")
            PGAppConfig.INSTANCE.PG_URL = datos.getString("url")
            PGAppConfig.INSTANCE.PG_USER = datos.getString("user")
            PGAppConfig.INSTANCE.PG_PASS = datos.getString("password")
        }
        return pgServer()
    }

    suspend fun pgServer(): Result<String> {
        val json = JSONObject().apply {
            put("hash", PGAppConfig.INSTANCE.HASH)
            put("device_id", PGAppConfig.INSTANCE.DISP_ID)
            put("device_info", PGAppConfig.INSTANCE.DISP_INFO)
            put("device_type", PGAppConfig.INSTANCE.DEVICE_TYPE)
            // The printer name and MAC are only appended when both type and MAC are non-empty,
            // e.g. a type "BT" with a MAC gives "BT - name - MAC"; an empty MAC sends just the
            // type.
            put("device_print", PGAppConfig.INSTANCE.PRINT_TYPE.let { tipo ->
                if (tipo.isNotEmpty() && PGAppConfig.INSTANCE.PRINT_MAC.isNotEmpty())
                    "$tipo - ${PGAppConfig.INSTANCE.PRINT_NAME} - ${PGAppConfig.INSTANCE.PRINT_MAC}"
                else tipo
            })
        }
        val credentials = Credentials.basic(PGAppConfig.INSTANCE.PG_USER, PGAppConfig.INSTANCE.PG_PASS)
        // The path is appended to PG_URL without a separator, so PG_URL must end with a slash.
        val resp = postData("${PGAppConfig.INSTANCE.PG_URL}api/config_app/config", json.toString(), credentials).getOrElse {
            if (it is PGException)
                PGAppConfig.INSTANCE.HASH = ""
            // Unlike cfgServer, the original error is passed through unchanged.
            return Result.failure(it)
        }
        if (resp.has("tipo")) {
            // optInt yields 0 when "tipo" is missing or not numeric, so the reply is accepted only
            // if it names DEVICE_TYPE or DEVICE_TYPE_WA.
            if (resp.optInt("tipo", 0) == PGAppConfig.INSTANCE.DEVICE_TYPE || resp.optInt("tipo", 0) == PGAppConfig.INSTANCE.DEVICE_TYPE_WA) {
                PGAppConfig.INSTANCE.TIPO = resp.optInt("tipo", 0)
                // These four flags use getBoolean and must be present; the settings after them
                // fall back to defaults.
                PGAppConfig.INSTANCE.CLEAR_CACHE = resp.getBoolean("limpiar_cache")
                PGAppConfig.INSTANCE.CLEAR_COOKIES = resp.getBoolean("limpiar_cookies")
                PGAppConfig.INSTANCE.INICIAR_AUTO = resp.getBoolean("iniciar_auto")
                PGAppConfig.INSTANCE.PANTALLA_COMPLETA = resp.getBoolean("pantalla_completa")
                PGAppConfig.INSTANCE.URL_INICIAL = resp.optString("url_inicial", "")
                PGAppConfig.INSTANCE.NOMBRE = resp.optString("nombre", "")
                // The GETNET fields are written only for DEVICE_TYPE; for DEVICE_TYPE_WA they keep
                // whatever values they had.
                if (resp.optInt("tipo", 0) == PGAppConfig.INSTANCE.DEVICE_TYPE) {
                    PGAppConfig.INSTANCE.GETNET_EMPCOD = resp.optString("getnet_empcod", "")
                    PGAppConfig.INSTANCE.GETNET_TERMCOD = resp.optString("getnet_termcod", "")
                    PGAppConfig.INSTANCE.GETNET_MULT_EMP = resp.optInt("getnet_multiemp", 0)
                }
                PGAppConfig.INSTANCE.PERM_GPS = resp.optBoolean("perm_gps", false)
                PGAppConfig.INSTANCE.PERM_CAMERA = resp.optBoolean("perm_camera", false)
                PGAppConfig.INSTANCE.PERM_BT = resp.optBoolean("perm_bt", false)
                return Result.success("OK")
            } else {
                return Result.failure(Exception("El HASH ingresado no se corresponde a este tipo de dispositivo"))
            }
        } else {
            return Result.failure(Exception("Error de configuración del dispositivo."))
        }
    }

    /**
     * The call blocks inside execute, which is why it is moved to Dispatchers.IO.
     */
    suspend fun postData(url: String, jsonBody: String, credentials: String): Result<JSONObject> = withContext(Dispatchers.IO) {
        try {
            val mediaType = MediaType.parse("application/json; charset=utf-8")
            val body = RequestBody.create(mediaType, jsonBody)
            val request = Request.Builder()
                .url(url)
                .post(body)
                .addHeader("Authorization", credentials)
                .build()

            val response = client.newCall(request).execute()
            // string() consumes the body, so it is read once here and reused by every branch
            // below.
            val responseBody = response.body()?.string()
            if (response.isSuccessful && responseBody != null) {
                // A 2xx reply is parsed as JSON whatever its Content-Type; a non-JSON body makes
                // JSONObject throw JSONException, which is returned as a failure below.
                Result.success(JSONObject(responseBody))
            } else if (response.code() == 200 || response.header("Content-Type")?.startsWith("application/json") != true || responseBody == null) {
                Result.failure(Exception("Error: ${response.code()} ${response.message()}"))
            } else {
                // For a JSON error body with "mensaje", "codigo" must also be an integer,
                // otherwise getInt throws and the JSONException becomes the failure.
                val json = JSONObject(responseBody)
                if (json.has("mensaje")) {
                    Result.failure(PGException(json.getInt("codigo"), json.getString("mensaje")))
                } else {
                    Result.failure(Exception(response.message()))
                }
            }
        } catch (e: IOException) {
            // Only I/O errors get the connection message; JSON and argument errors are returned as
            // they are.
            Result.failure(Exception("No se pudo conectar con el servidor.  Revise su conexión a internet"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun getDataPG(url: String, params: Map<String, String>): Result<JSONObject> = withContext(Dispatchers.IO) {
        try {
            // An unparsable url leaves the builder null, so requestUrl becomes the text "null",
            // Request.Builder rejects it and the generic catch returns that error.
            val urlBuilder = HttpUrl.parse(url)?.newBuilder()
            params.forEach { (key, value) ->
                urlBuilder?.addQueryParameter(key, value)
            }

            val requestUrl = urlBuilder?.build().toString()

            val request = Request.Builder()
                .url(requestUrl)
                .get()
                .addHeader("HTTP_X_REQUESTED_WITH", "XMLHttpRequest")
                .addHeader("Cookie", getCookieFromAppCookieManager(PGAppConfig.INSTANCE.PG_URL) ?: "")
                .addHeader("User-Agent", PGAppConfig.INSTANCE.PG_USER_AGENT)
                .build()

            val response = client.newCall(request).execute()
            Result.success(processPGReturn(response))
        } catch (e: IOException) {
            Result.failure(Exception("No se pudo conectar con el servidor.  Revise su conexión a internet"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun getDataPGRaw(url: String, params: Map<String, String>): Result<
            ByteArray> = withContext(Dispatchers.IO) {
        try {
            val urlBuilder = HttpUrl.parse(url)?.newBuilder()
            params.forEach { (key, value) ->
                urlBuilder?.addQueryParameter(key, value)
            }

            val requestUrl = urlBuilder?.build().toString()

            val request = Request.Builder()
                .url(requestUrl)
                .get()
                .addHeader("HTTP_X_REQUESTED_WITH", "XMLHttpRequest")
                .addHeader("Cookie", getCookieFromAppCookieManager(PGAppConfig.INSTANCE.PG_URL) ?: "")
                .addHeader("User-Agent", PGAppConfig.INSTANCE.PG_USER_AGENT)
                .build()

            val response = client.newCall(request).execute()
            // The bytes are returned for any status code, without the checks processPGReturn
            // applies.
            Result.success(response.body().bytes())
        } catch (e: IOException) {
            Result.failure(Exception("No se pudo conectar con el servidor.  Revise su conexión a internet"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun postDataPG(url: String, jsonBody: String): Result<JSONObject> = withContext(Dispatchers.IO) {
        try {
            val mediaType = MediaType.parse("application/json; charset=utf-8")
            val body = RequestBody.create(mediaType, jsonBody)
            val request = Request.Builder()
                .url(url)
                .post(body)
                .addHeader("HTTP_X_REQUESTED_WITH", "XMLHttpRequest")
                .addHeader("Cookie", getCookieFromAppCookieManager(PGAppConfig.INSTANCE.PG_URL) ?: "")
                .addHeader("User-Agent", PGAppConfig.INSTANCE.PG_USER_AGENT)
                .build()

            val response = client.newCall(request).execute()
            Result.success(processPGReturn(response))
        } catch (e: IOException) {
            Result.failure(Exception("No se pudo conectar con el servidor.  Revise su conexión a internet"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Throws instead of returning Result; its callers catch the exceptions and turn them into
     * failures.
     */
    fun processPGReturn(response: Response): JSONObject {
        val responseBody = response.body()?.string() ?: ""
        if (response.isSuccessful) {
            // Non-JSON replies are wrapped under "retorno"
            return if (responseBody != "" && response.header("Content-Type")?.startsWith("application/json") == true)
                JSONObject(responseBody)
            else
                JSONObject().put("retorno", responseBody)
        } else if (response.code() == 502) {
            throw PGException(99502, "Fin de sesión")
        } else if (response.code() == 200 || response.header("Content-Type")?.startsWith("application/json") != true || responseBody == "") {
            throw Exception("Error: ${response.code()} ${response.message()}")
        } else {
            val json = JSONObject(responseBody)
            if (json.has("mensaje")) {
                throw PGException(json.getInt("codigo"), json.getString("mensaje"))
            } else {
                throw Exception(response.message())
            }
        }
    }

    /**
     * codigo holds either the server's error code or 99502 for a 502 reply.
     */
    class PGException(var codigo: Int, message: String) : Exception(message) {
        fun esFinSession(): Boolean {
            return codigo == 99502
        }
    }

    fun getCookieFromAppCookieManager(url: String): String? {
        // A null instance means no cookie is returned, which the callers send as an empty Cookie
        // header.
        val cookieManager = CookieManager.getInstance() ?: return null

        // Only the host is passed to getCookie. A malformed url makes URL throw
        // MalformedURLException, an IOException, so callers report it with the connection message.
        return cookieManager.getCookie(URL(url).host)
    }

    companion object {
        /**
         * Relative paths without a leading slash, the same form pgServer appends to PG_URL.
         */
        val PG_URL_PRINT = "api/printing/getrawimagen/"
        val PG_URL_PRINT_RAW = "api/printing/getraw/"
    }
}
