/*
 * Builds and checks the parts of a catalog scope. Channel keys are URI-encoded, app versions are
 * padded to three numeric parts, and a stored scope key is compared with the key of the expected
 * scope.
 */
package com.dordaren

/** Helpers for the release catalog's scope and URL parts. */
internal object ReleaseCatalogs {
    private val VERSION_PART = Regex("^[0-9]+$")

    fun encodeChannelKey(channel: String): String = encodeURIComponent(channel)

    /** "1.2" gives "1.2.0"; anything that is not one to three non-negative integers gives null. */
    fun canonicalizeAppVersion(version: String): String? {
        val parts = version.trimJsWhitespace().split('.')
        if (parts.size !in 1..3 || parts.any { !VERSION_PART.matches(it) }) return null
        // Leading zeros are dropped, but an all-zero part stays "0". For example, "01.002" splits
        // into "1" and "2", is padded with "0" and gives "1.2.0".
        return (parts.map { it.trimStart('0').ifEmpty { "0" } } + List(3 - parts.size) { "0" }).joinToString(".")
    }

    fun hasExpectedScope(
        scopeKey: String,
        scope: ReleaseCatalogScope,
    ): Boolean = scopeKey == scope.key
}
