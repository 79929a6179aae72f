/*
 * Describes what went wrong in an update check or a download, and defines the exceptions that
 * carry it. UpdateFailure flattens into the map an onUpdateError event reports. transportOf names
 * the kind of network fault. DordaRenException can carry an UpdateFailure next to its message and
 * cause.
 */
package com.dordaren

import java.io.IOException
import java.io.InterruptedIOException
import java.net.UnknownHostException

internal enum class UpdateFailureStage { CHECK, DOWNLOAD }

internal enum class UpdateFailureReason { HTTP, INVALID_RESPONSE, NETWORK, UNKNOWN }

internal enum class UpdateFailureResource { CATALOG, ARTIFACT }

/** What failed in a check or a download, as reported in an onUpdateError event. */
internal class UpdateFailure(
    val stage: UpdateFailureStage,
    val reason: UpdateFailureReason,
    val status: Int? = null,
    val resource: UpdateFailureResource,
    val transport: String? = null,
) {
    fun toUserInfo(): Map<String, Any> =
        buildMap {
            put("stage", stage.name)
            put("reason", reason.name)
            put("resource", resource.name)
            // status and transport are added only when set, so their keys are absent rather than
            // null.
            status?.let { put("status", it) }
            transport?.let { put("transport", it) }
        }

    companion object {
        /**
         * Being offline is checked before the error type, so a DNS failure while offline reports
         * OFFLINE. SocketTimeoutException is an InterruptedIOException, so it reports TIMEOUT.
         */
        fun transportOf(error: IOException, isOffline: () -> Boolean): String =
            when {
                isOffline() -> "OFFLINE"
                error is UnknownHostException -> "DNS"
                error is InterruptedIOException -> "TIMEOUT"
                else -> "CONNECTION"
            }
    }
}

/** A non-2xx answer of the update server. */
internal class UpdateHttpException(val status: Int) : Exception("HTTP $status")

internal class DordaRenException(
    message: String,
    val failure: UpdateFailure? = null,
    cause: Throwable? = null,
) : Exception(message, cause)

/** The catalog a selection was made from is no longer the accepted one. */
internal class StaleReleaseCatalogException : Exception("The release catalog changed during the update")

/** A receipt that no longer matches the accepted catalog guard. */
internal class StaleReleaseSelectionException : Exception("The release selection is no longer current")
