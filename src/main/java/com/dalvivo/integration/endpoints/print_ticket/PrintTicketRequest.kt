/*
 * Carries a print-ticket request as JSON, keeping the ticket image as a Base64 PNG string so the
 * serializable class needs no Bitmap serializer. The secondary constructor turns a Bitmap into
 * that string, and the ticket getter turns it back into a Bitmap. encode and decode move the whole
 * object to and from JSON.
 */
package com.dalvivo.integration.endpoints.print_ticket

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.ByteArrayOutputStream
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Serializable
data class PrintTicketRequest(
    val EmpCod: String,
    val TermCod: String,
    val MultiEmp: Int = 0,
    private val ticketBase64: String? = null
) {
    constructor(EmpCod: String, TermCod: String, MultiEmp: Int = 0, ticket: Bitmap?) :
            this(EmpCod, TermCod, MultiEmp, ticket?.let { bitmapToBase64(it) })

    /**
     * This property has no backing field, so it is left out of the JSON. Each read decodes a new
     * Bitmap, and bytes that are not a readable image give null.
     */
    val ticket: Bitmap?
        get() = ticketBase64?.let { base64ToBitmap(it) }

    fun encode(): String {
        return Json.encodeToString(this)
    }

    companion object {
        /**
         * Extra keys in incoming JSON are skipped instead of failing the decode.
         */
        private val decoder = Json { ignoreUnknownKeys = true }

        fun decode(data: String): PrintTicketRequest {
            return decoder.decodeFromString(data)
        }

        fun default(): PrintTicketRequest {
            return PrintTicketRequest(EmpCod = "GLIC01", TermCod = "T00001", ticket = null)
        }

        private fun bitmapToBase64(bitmap: Bitmap): String {
            val outputStream = ByteArrayOutputStream()
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
            val byteArray = outputStream.toByteArray()
            return Base64.encodeToString(byteArray, Base64.DEFAULT)
        }

        private fun base64ToBitmap(base64String: String): Bitmap? {
            val byteArray = Base64.decode(base64String, Base64.DEFAULT)
            return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
        }
    }
}
