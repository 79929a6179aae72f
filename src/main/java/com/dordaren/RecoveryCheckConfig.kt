/*
 * Holds the settings of a native update-check request and converts them to and from a versioned
 * JSON string. of builds a config from a NativeCheckRequest, toJson writes it, parse reads it back
 * and toRequest turns it into a request again. parse returns null when any field is malformed, so
 * a caller gets either a complete config or none.
 */
package com.dordaren

import org.json.JSONObject

internal class RecoveryCheckConfig(
    val baseURL: String,
    val requestHeaders: Map<String, String>,
    val requestTimeoutMillis: Long,
    val updateStrategy: DordaRenUpdateStrategy,
) {
    fun toRequest(): NativeCheckRequest =
        NativeCheckRequest(
            baseURL = baseURL,
            updateStrategy = updateStrategy,
            requestHeaders = requestHeaders,
            requestTimeoutMillis = requestTimeoutMillis,
        )

    fun toJson(): String =
        JSONObject()
            .put("version", VERSION)
            .put("baseURL", baseURL)
            .put("requestHeaders", JSONObject(requestHeaders))
            .put("requestTimeoutMs", requestTimeoutMillis)
            .put("updateStrategy", updateStrategy.value)
            .toString()

    companion object {
        const val KEY = "hot-updater/recovery-check-config"

        private const val VERSION = 1
        private const val DEFAULT_TIMEOUT_MS = 5_000L

        fun of(request: NativeCheckRequest): RecoveryCheckConfig =
            RecoveryCheckConfig(
                baseURL = request.baseURL,
                requestHeaders = effectiveHeaders(request.requestHeaders),
                requestTimeoutMillis = request.requestTimeoutMillis,
                updateStrategy = request.updateStrategy,
            )

        fun parse(value: String?): RecoveryCheckConfig? {
            val json = value?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return null
            // A missing version, or any value not equal to the Int 1 (for example 1.5 or the
            // string "1"), makes parse return null.
            if (json.opt("version") != VERSION) return null

            // The base URL must be a string and pass requireValidBaseURL; any exception thrown
            // there makes parse return null.
            val baseURL = (json.opt("baseURL") as? String)?.also { baseURL ->
                runCatching { requireValidBaseURL(baseURL) }.getOrElse { return null }
            } ?: return null
            val updateStrategy =
                (json.opt("updateStrategy") as? String)?.let { value ->
                    DordaRenUpdateStrategy.values().firstOrNull { it.value == value }
                } ?: return null
            val headers = mutableMapOf<String, String>()
            // With no requestHeaders key the config gets an empty header map.
            if (json.has("requestHeaders")) {
                val requestHeaders = json.opt("requestHeaders") as? JSONObject ?: return null
                val keys = requestHeaders.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    // A single non-string header value discards the whole config rather than just
                    // that header.
                    headers[key] = requestHeaders.opt(key) as? String ?: return null
                }
            }
            val requestTimeoutMillis =
                if (json.has("requestTimeoutMs")) {
                    val number = json.opt("requestTimeoutMs") as? Number ?: return null
                    val doubleValue = number.toDouble()
                    // NaN, infinite and sub-millisecond timeouts are rejected, and fractions are
                    // truncated, so 2500.9 becomes 2500.
                    if (!doubleValue.isFinite() || doubleValue < 1.0) return null
                    doubleValue.toLong()
                } else {
                    // With no requestTimeoutMs key the timeout falls back to 5000 ms.
                    DEFAULT_TIMEOUT_MS
                }

            return RecoveryCheckConfig(
                baseURL = baseURL,
                requestHeaders = headers,
                requestTimeoutMillis = requestTimeoutMillis,
                updateStrategy = updateStrategy,
            )
        }
    }
}
