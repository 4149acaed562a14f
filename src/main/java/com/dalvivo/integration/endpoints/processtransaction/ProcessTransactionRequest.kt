package com.dalvivo.integration.endpoints.processtransaction

/**
 * Bounds are inclusive, so "5".isInRange(1, 5) is true. Non-numeric, empty or out-of-Int strings
 * give false.
 */
fun String.isInRange(min: Int, max: Int): Boolean {
    return this.toIntOrNull()?.let { it in min..max } ?: false
}
