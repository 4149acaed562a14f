/*
 * Calls RestUtils' config-server and web-server requests against local WebAppServer and
 * ConfigServer instances, then checks the message each failure gives and whether the stored HASH
 * survives it. All settings live on the shared PGAppConfig.INSTANCE. The @Before step points it at
 * fresh servers with valid credentials, and each test overwrites only the fields it needs. Fields
 * that @Before does not set, such as HASH, PG_URL or TIPO, keep whatever an earlier test left in
 * them.
 */
package uy.com.calsalio.utils

import kotlinx.coroutines.runBlocking
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ConfigServer
import stubs.StubServer
import stubs.WebAppServer
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class RestUtilsTest {
    private val config = PGAppConfig.INSTANCE
    private lateinit var web: WebAppServer
    private lateinit var cfg: ConfigServer

    @Before
    fun servers() {
        web = WebAppServer(StubServer.defaultDataFile()).apply { start() }
        // The config server is built after the web server because it takes that server's base URL.
        cfg = ConfigServer(StubServer.defaultDataFile(), web.baseUrl).apply { start() }
        config.CONFIG_URL = cfg.url
        config.CONFIG_USER = cfg.user
        config.CONFIG_PASS = cfg.password
    }

    @After
    fun stop() {
        cfg.close()
        web.close()
    }

    @Test
    fun refusalWithoutServerMessageKeepsTheCode() = runBlocking {
        config.HASH = "ABCD1234"
        // With a wrong password the config server refuses without a message of its own, so
        // cfgServer must report the generic text and leave HASH as it was.
        config.CONFIG_PASS = "wrong"
        val r = RestUtils().cfgServer()
        assertEquals("No se pudo validar el código ingresado.", r.exceptionOrNull()?.message)
        assertEquals("ABCD1234", config.HASH)
    }

    @Test
    fun webServerRefusalWithMessageClearsTheCode() = runBlocking {
        // The web app does not know this code, and its refusal carries a message; that message
        // must surface as a PGException, and HASH must be emptied.
        config.HASH = "NOEXISTE"
        config.PG_URL = web.baseUrl
        val r = RestUtils().pgServer()
        assertTrue(r.exceptionOrNull() is RestUtils.PGException)
        assertEquals("Dispositivo no registrado", r.exceptionOrNull()?.message)
        assertEquals("", config.HASH)
    }

    @Test
    fun otherDeviceTypeIsRefused() = runBlocking {
        config.HASH = "KIOSCO77"
        // KIOSCO77 is expected to belong to another device type, so the reply must be refused and
        // TIPO must stay at the 0 set here.
        config.TIPO = 0
        val r = RestUtils().cfgServer()
        assertEquals("El HASH ingresado no se corresponde a este tipo de dispositivo", r.exceptionOrNull()?.message)
        assertEquals(0, config.TIPO)
    }

    @Test
    fun configReplyThatIsNotJsonIsAFailure() = runBlocking {
        config.HASH = "ABCD1234"
        config.CONFIG_URL = web.baseUrl + "app/caja1" // the web app's page: 200, HTML
        // A 200 reply whose body is HTML must still count as a failure with the generic message.
        assertEquals("No se pudo validar el código ingresado.", RestUtils().cfgServer().exceptionOrNull()?.message)
    }

    @Test
    fun jsonRepliesWithACharsetAreRead() {
        // Builds a response by hand with a charset parameter on the JSON content type, so
        // processPGReturn is tested with no server involved.
        fun reply(code: Int, body: String) = Response.Builder().request(Request.Builder().url(web.baseUrl).build())
            .protocol(Protocol.HTTP_1_1).code(code).message("m").header("Content-Type", "application/json; charset=utf-8")
            .body(ResponseBody.create(null, body)).build()
        assertEquals(1, RestUtils().processPGReturn(reply(200, """{"a":1}""")).getInt("a"))
        // On a 403 reply the exception message is taken from the body's mensaje field; codigo is
        // not checked.
        val refused = runCatching { RestUtils().processPGReturn(reply(403, """{"codigo":7,"mensaje":"Sin permiso"}""")) }
        assertEquals("Sin permiso", refused.exceptionOrNull()?.message)
    }

    @Test
    fun noConnection() = runBlocking {
        // Port 0 lets the system pick a free port, and use closes the socket at once, so nothing
        // is listening at the URL built from it.
        val closedPort = ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { it.localPort }
        config.HASH = "ABCD1234"
        config.PG_URL = "http://127.0.0.1:$closedPort/"
        val r = RestUtils().pgServer()
        // A failed connection gives the connection message and, unlike a refusal that carries a
        // message, keeps HASH.
        assertEquals("No se pudo conectar con el servidor.  Revise su conexión a internet", r.exceptionOrNull()?.message)
        assertEquals("ABCD1234", config.HASH)
    }
}
