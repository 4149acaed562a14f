/*
 * One shared instance, INSTANCE, holds the settings as public mutable fields that any activity
 * reads or writes directly. Each preference key has the same name as its field. shared must be set
 * before loadPrefs or savePrefs do anything; until loadPrefs runs, readers see the defaults
 * declared here.
 */
package uy.com.calsalio.utils

import android.content.SharedPreferences

/**
 * The app's shared configuration. MainActivity attaches the SharedPreferences ("PGApp") and calls
 * loadPrefs(); what the servers send is kept there by savePrefs(), so the next start finds the
 * stored code and loads by itself. The config server's address and credentials are settings too
 * (stored values, else the system properties pgapp.config.url/user/pass), never a fixed address.
 */
class PGAppConfig {
    /**
     * While null, loadPrefs and savePrefs return at once, and changes stay in memory only.
     */
    @JvmField var shared: SharedPreferences? = null

    @JvmField var HASH = ""
    @JvmField var DISP_ID = ""
    /**
     * DISP_ID and DISP_INFO are neither loaded nor saved by this class.
     */
    @JvmField var DISP_INFO = ""

    /**
     * loadPrefs reads these three, but savePrefs writes none of them.
     */
    @JvmField var CONFIG_URL = ""
    @JvmField var CONFIG_USER = ""
    @JvmField var CONFIG_PASS = ""

    @JvmField var PG_URL = ""
    @JvmField var PG_USER = ""
    @JvmField var PG_PASS = ""
    @JvmField var PG_USER_AGENT = ""

    // device types this app declares to the web app's server, and accepts back in its reply
    @JvmField val DEVICE_TYPE = 1
    /**
     * Fixed values, never stored.
     */
    @JvmField val DEVICE_TYPE_WA = 2
    /**
     * Persisted as an int under TIPO.
     */
    @JvmField var TIPO = 0

    @JvmField var CLEAR_CACHE = false
    @JvmField var CLEAR_COOKIES = false
    @JvmField var INICIAR_AUTO = false
    @JvmField var PANTALLA_COMPLETA = false
    @JvmField var URL_INICIAL = ""
    @JvmField var NOMBRE = ""

    @JvmField var GETNET_EMPCOD = ""
    @JvmField var GETNET_TERMCOD = ""
    /**
     * The GETNET_ fields feed every payment request WebViewActivity builds.
     */
    @JvmField var GETNET_MULT_EMP = 0

    @JvmField var PERM_GPS = false
    @JvmField var PERM_CAMERA = false
    @JvmField var PERM_BT = false

    @JvmField var PRINT_TYPE = ""
    @JvmField var PRINT_NAME = ""
    @JvmField var PRINT_MAC = ""

    /**
     * 0 means no confirmed transaction; a rejected confirmation writes 0 too.
     */
    @JvmField var TRANSACCION_ID = 0L

    /**
     * Each key missing from the preferences keeps the field's current value. The ?: "" guards
     * cover a null returned for a string key.
     */
    fun loadPrefs() {
        val sp = shared ?: return
        HASH = sp.getString("HASH", HASH) ?: ""
        // Lookup order is stored value, then system property, then the current field. With nothing
        // stored and pgapp.config.url unset, CONFIG_URL keeps "".
        CONFIG_URL = sp.getString("CONFIG_URL", null) ?: System.getProperty("pgapp.config.url", CONFIG_URL)
        CONFIG_USER = sp.getString("CONFIG_USER", null) ?: System.getProperty("pgapp.config.user", CONFIG_USER)
        CONFIG_PASS = sp.getString("CONFIG_PASS", null) ?: System.getProperty("pgapp.config.pass", CONFIG_PASS)
        PG_URL = sp.getString("PG_URL", PG_URL) ?: ""
        PG_USER = sp.getString("PG_USER", PG_USER) ?: ""
        PG_PASS = sp.getString("PG_PASS", PG_PASS) ?: ""
        PG_USER_AGENT = sp.getString("PG_USER_AGENT", PG_USER_AGENT) ?: ""
        TIPO = sp.getInt("TIPO", TIPO)
        CLEAR_CACHE = sp.getBoolean("CLEAR_CACHE", CLEAR_CACHE)
        CLEAR_COOKIES = sp.getBoolean("CLEAR_COOKIES", CLEAR_COOKIES)
        INICIAR_AUTO = sp.getBoolean("INICIAR_AUTO", INICIAR_AUTO)
        PANTALLA_COMPLETA = sp.getBoolean("PANTALLA_COMPLETA", PANTALLA_COMPLETA)
        URL_INICIAL = sp.getString("URL_INICIAL", URL_INICIAL) ?: ""
        NOMBRE = sp.getString("NOMBRE", NOMBRE) ?: ""
        GETNET_EMPCOD = sp.getString("GETNET_EMPCOD", GETNET_EMPCOD) ?: ""
        GETNET_TERMCOD = sp.getString("GETNET_TERMCOD", GETNET_TERMCOD) ?: ""
        GETNET_MULT_EMP = sp.getInt("GETNET_MULT_EMP", GETNET_MULT_EMP)
        PERM_GPS = sp.getBoolean("PERM_GPS", PERM_GPS)
        PERM_CAMERA = sp.getBoolean("PERM_CAMERA", PERM_CAMERA)
        PERM_BT = sp.getBoolean("PERM_BT", PERM_BT)
        PRINT_TYPE = sp.getString("PRINT_TYPE", PRINT_TYPE) ?: ""
        PRINT_NAME = sp.getString("PRINT_NAME", PRINT_NAME) ?: ""
        PRINT_MAC = sp.getString("PRINT_MAC", PRINT_MAC) ?: ""
        TRANSACCION_ID = sp.getLong("TRANSACCION_ID", TRANSACCION_ID)
    }

    /**
     * Writes every listed key on each call, whether it changed or not. apply() stores
     * asynchronously: the fields already hold the new values, and the write to disk follows.
     */
    fun savePrefs() {
        val sp = shared ?: return
        sp.edit()
            .putString("HASH", HASH)
            .putString("PG_URL", PG_URL)
            .putString("PG_USER", PG_USER)
            .putString("PG_PASS", PG_PASS)
            .putString("PG_USER_AGENT", PG_USER_AGENT)
            .putInt("TIPO", TIPO)
            .putBoolean("CLEAR_CACHE", CLEAR_CACHE)
            .putBoolean("CLEAR_COOKIES", CLEAR_COOKIES)
            .putBoolean("INICIAR_AUTO", INICIAR_AUTO)
            .putBoolean("PANTALLA_COMPLETA", PANTALLA_COMPLETA)
            .putString("URL_INICIAL", URL_INICIAL)
            .putString("NOMBRE", NOMBRE)
            .putString("GETNET_EMPCOD", GETNET_EMPCOD)
            .putString("GETNET_TERMCOD", GETNET_TERMCOD)
            .putInt("GETNET_MULT_EMP", GETNET_MULT_EMP)
            .putBoolean("PERM_GPS", PERM_GPS)
            .putBoolean("PERM_CAMERA", PERM_CAMERA)
            .putBoolean("PERM_BT", PERM_BT)
            .putString("PRINT_TYPE", PRINT_TYPE)
            .putString("PRINT_NAME", PRINT_NAME)
            .putString("PRINT_MAC", PRINT_MAC)
            .putLong("TRANSACCION_ID", TRANSACCION_ID)
            .apply()
    }

    companion object {
        @JvmField val INSTANCE = PGAppConfig()
    }
}
