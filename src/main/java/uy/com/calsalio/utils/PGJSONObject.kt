package uy.com.calsalio.utils

import org.json.JSONObject

/**
 * The web app's JSON: the opt* readers give the default when the key is absent or null.
 */
class PGJSONObject(json: String) : JSONObject(json) {
    fun optStringNull(key: String, default: String?): String? = if (isNull(key)) default else optString(key)

    /**
     * A value that is present but not numeric gives 0, not default.
     */
    fun optIntNull(key: String, default: Int?): Int? = if (isNull(key)) default else optInt(key)
}
