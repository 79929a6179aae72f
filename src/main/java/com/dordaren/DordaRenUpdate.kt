/*
 * Describes an update found by a check and carries the suspend function that stages it;
 * updateBundle only forwards the progress callback to that function, whose boolean tells whether
 * the update was staged or superseded.
 */
package com.dordaren

enum class DordaRenUpdateStrategy(val value: String) {
    APP_VERSION("appVersion"),
    FINGERPRINT("fingerprint"),
    ;

    /**
     * Any value other than APP_VERSION maps to ReleaseStrategy.FINGERPRINT.
     */
    internal val releaseStrategy: ReleaseStrategy
        get() = if (this == APP_VERSION) ReleaseStrategy.APP_VERSION else ReleaseStrategy.FINGERPRINT
}

enum class DordaRenUpdateStatus { UPDATE, ROLLBACK }

/** An update that checkForUpdate found; [updateBundle] stages it for the next launch. */
class DordaRenUpdate internal constructor(
    internal val targetKey: String,
    val bundleId: String,
    val status: DordaRenUpdateStatus,
    val shouldForceUpdate: Boolean,
    val message: String?,
    val rolloutCohortCount: Int,
    val targetCohorts: List<String>,
    val transitionKind: String,
    val shouldStageInBackground: Boolean,
    val authenticationData: String,
    updateBundle: suspend (((Double) -> Unit)?) -> Boolean,
) {
    private val stage = updateBundle

    /**
     * The public id is the internal targetKey.
     */
    val id: String
        get() = targetKey

    /** Downloads and commits the update, reporting progress from 0 to 1; false when it was superseded. */
    suspend fun updateBundle(onProgress: ((Double) -> Unit)? = null): Boolean = stage(onProgress)

    /**
     * Prints only identifying fields; message, cohorts and authenticationData are left out.
     */
    override fun toString(): String =
        "DordaRenUpdate(id=$id, status=$status, shouldForceUpdate=$shouldForceUpdate, transitionKind=$transitionKind)"
}
