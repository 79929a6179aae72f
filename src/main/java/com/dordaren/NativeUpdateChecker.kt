package com.dordaren

import java.net.MalformedURLException
import java.net.URL

import org.json.JSONObject

private val HTTP_URL = Regex("^https?://.+", RegexOption.IGNORE_CASE)

internal fun requireValidBaseURL(baseURL: String) {
    val valid = baseURL.matches(HTTP_URL) &&
        try {
            !URL(baseURL).host.isNullOrEmpty()
        } catch (e: MalformedURLException) {
            false
        }
    require(valid) {
        "Invalid baseURL: $baseURL"
    }
}

/**
 * org.json removes a key put with null; JSONObject.NULL keeps it as an explicit null.
 */
internal fun JSONObject.putNullable(
    name: String,
    value: Any?,
): JSONObject = put(name, value ?: JSONObject.NULL)

/**
 * JS-compatible encodeURIComponent (!'()*-._~ and A-Za-z0-9 stay literal).
 */
internal fun encodeURIComponent(value: String): String = buildString {
    val digits = "0123456789ABCDEF"
    // Escapes UTF-8 bytes, so "é" becomes "%C3%A9".
    for (byte in value.toByteArray(Charsets.UTF_8)) {
        val unit = byte.toInt() and 0xFF
        // Bytes 0x80 and up map to chars outside the allowed set, so they are always escaped.
        val char = Char(unit)
        when {
            char in 'A'..'Z' || char in 'a'..'z' || char in '0'..'9' ||
                char in "-_.!~*'()" -> append(char)
            else -> {
                append('%').append(digits[unit shr 4]).append(digits[unit and 0xF])
            }
        }
    }
}
