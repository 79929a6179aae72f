/*
 * Pairs a recovered flag with an optional integer claim, defaulting to null.
 */
package com.dordaren

internal data class JavaScriptErrorOutcome(
    val recovered: Boolean,
    val claim: Int? = null,
)
