/*
 * Holds the options for one update check, either given directly or merged from instance-wide and
 * per-check options. Per-check values win, and the timeout falls back to the instance's when the
 * check gives none.
 */
package com.dordaren

internal class NativeCheckRequest(
    val baseURL: String,
    val updateStrategy: DordaRenUpdateStrategy,
    val requestHeaders: Map<String, String> = emptyMap(),
    val channel: String? = null,
    val requestTimeoutMillis: Long = 5_000,
) {
    constructor(
        instance: DordaRenOptions,
        check: DordaRenCheckOptions,
    ) : this(
        baseURL = instance.baseURL,
        updateStrategy = check.updateStrategy,
        // Per-check headers override instance headers, matching names case-insensitively.
        requestHeaders = LinkedHashMap(instance.requestHeaders).also { headers ->
            check.requestHeaders.forEach { (key, value) ->
                headers.keys.removeAll { it.equals(key, ignoreCase = true) }
                // Example: instance headers {Authorization: a} plus check headers {authorization:
                // b} leave only authorization: b, spelled as the check spelled it.
                headers[key] = value
            }
        },
        channel = check.channel,
        requestTimeoutMillis = check.requestTimeoutMillis ?: instance.requestTimeoutMillis,
    )
}
