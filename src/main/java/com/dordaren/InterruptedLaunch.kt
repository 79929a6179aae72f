package com.dordaren

import org.json.JSONObject

/**
 * An interrupted launch: the bundle that was launched and whether its retry
 * is ready.
 */
internal data class InterruptedLaunch(
    val bundleId: String,
    val retryReady: Boolean = false,
) {
    fun toJson(): JSONObject =
        JSONObject().apply {
            put("bundleId", bundleId)
            put("retryReady", retryReady)
        }

    companion object {
        fun fromJson(json: JSONObject): InterruptedLaunch? {
            // Without a bundleId the record yields null; an absent retryReady reads as false,
            // matching the constructor default.
            val bundleId = json.optNullableString("bundleId") ?: return null
            return InterruptedLaunch(
                bundleId = bundleId,
                retryReady = json.optBoolean("retryReady", false),
            )
        }
    }
}
