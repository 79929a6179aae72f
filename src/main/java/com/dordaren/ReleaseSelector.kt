/*
 * Chooses the bundle an install should run from a fetched catalog, and decides whether a new
 * persisted selection may replace the current one. selectDesiredRelease walks the catalog's
 * releases in order and takes the first one this install qualifies for. It falls back to the
 * built-in bundle only when the catalog's fallback policy names BUILTIN. admits applies cohort
 * targeting and a rollout counted against FULL_ROLLOUT. createSelectionContextHash fingerprints
 * the inputs a selection depended on.
 */
package com.dordaren

import java.security.MessageDigest
import java.util.Locale
import org.json.JSONArray

/** Picks the release an install should run from a catalog, and rules on moving to it. */
internal object ReleaseSelector {
    /**
     * Rollout counts are out of 1000 cohorts, and a count at or above this admits every cohort.
     */
    const val FULL_ROLLOUT = 1000
    private val CUSTOM_COHORT = Regex("^[a-z0-9]+(-[a-z0-9]+)*$")

    fun normalizeCohortValue(value: String): String = value.trimJsWhitespace().lowercase(Locale.ROOT)

    /**
     * A custom cohort is 1 to 64 lowercase letters or digits in hyphen-separated runs and is not
     * all digits, so it never looks like a numeric rollout cohort. For example, "beta-1" passes,
     * while "123" and "-a" fail.
     */
    fun isCustomCohort(value: String): Boolean =
        value.length in 1..64 && CUSTOM_COHORT.matches(value) && !value.all { it in '0'..'9' }

    /**
     * The inputs go into a JSON array in a fixed order before hashing, so the order matters, and a
     * null anchorReleaseId hashes the same as an empty one.
     */
    fun createSelectionContextHash(input: ReleaseSelectionContextInput): String =
        sha256Hex(
            JSONArray()
                .put(input.anchorBundleId)
                .put(input.anchorReleaseId ?: "")
                .put(input.cohort)
                .put(input.minimumReleaseId)
                .put(input.strategy.name)
                .put(input.runtimeVersion)
                .put(JSONArray(input.crashHistory))
                .toString(),
        )

    fun selectDesiredRelease(
        response: ReleaseCatalog,
        input: ReleaseSelectionInput,
    ): DesiredRelease? {
        val runningId =
            when (val running = input.runningReleaseId) {
                is RunningReleaseId.Explicit -> running.releaseId
            }
        // A rollback entry counts only when the running id is known and listed among the catalog's
        // rollback releases. It never picks the bundle, but it marks the result as a rollback and
        // can force it.
        val rollbackEntry = response.rollbackReleases.firstOrNull { runningId != null && it.releaseId == runningId }
        // Bundle ids compare as strings, so the order is lexicographic. A candidate must be a
        // RELEASE with a bundle id not below minimumReleaseId, must not be in the crash history,
        // and must admit the cohort.
        val release =
            response.releases.firstOrNull {
                val bundleId = it.bundleId
                it.kind == SelectionKind.RELEASE.name &&
                    bundleId != null &&
                    bundleId >= input.minimumReleaseId &&
                    bundleId !in input.crashHistory &&
                    admits(it, input.cohort)
            }
        if (release == null) {
            // When no release qualifies, null means nothing is chosen, unless the catalog's
            // fallback is the built-in bundle. That fallback is always reported as a rollback.
            if (response.fallbackPolicy != SelectionKind.BUILTIN.name) return null
            return DesiredRelease(
                kind = SelectionKind.BUILTIN,
                releaseId = null,
                bundleId = input.builtinBundleId,
                status = DesiredReleaseStatus.ROLLBACK,
                shouldForceUpdate = rollbackEntry?.shouldForceUpdate == true,
                release = null,
            )
        }
        // Cannot be null here, because the filter above rejected releases without a bundle id.
        val bundleId = release.bundleId!!
        // Going below the anchor bundle, or running a release the catalog lists for rollback,
        // counts as a rollback. For example, anchor "b5" and chosen "b4" give ROLLBACK, and "b6"
        // gives UPDATE when no rollback entry matches.
        val rollback = bundleId < input.anchorBundleId || rollbackEntry != null
        return DesiredRelease(
            kind = SelectionKind.RELEASE,
            releaseId = release.releaseId,
            bundleId = bundleId,
            status = if (rollback) DesiredReleaseStatus.ROLLBACK else DesiredReleaseStatus.UPDATE,
            shouldForceUpdate = release.shouldForceUpdate || rollbackEntry?.shouldForceUpdate == true,
            release = release,
        )
    }

    fun authorizeReleaseTransition(
        current: PersistedSelection?,
        next: PersistedSelection,
        explicitScopeChanged: Boolean,
    ): ReleaseTransitionReason {
        // The rules apply in this order, and with no current selection anything is authorized.
        if (current == null) return ReleaseTransitionReason.AUTHORIZED
        // An explicit scope change is allowed unless the new scope yields only the built-in
        // bundle.
        if (explicitScopeChanged) {
            return if (next.kind == SelectionKind.BUILTIN.name) {
                ReleaseTransitionReason.EMPTY_TARGET_SCOPE
            } else {
                ReleaseTransitionReason.AUTHORIZED
            }
        }
        // Without an explicit change, a selection from another catalog or scope is refused.
        if (current.catalogId != next.catalogId || current.scopeKey != next.scopeKey) {
            return ReleaseTransitionReason.UNSOLICITED_SCOPE
        }
        val currentGeneration = current.generation
        val nextGeneration = next.generation
        // Within the same catalog and scope, only a lower generation is stale, and an unknown
        // generation on either side passes. For example, current 7 and next 6 gives
        // STALE_GENERATION, while 7 and 7 is authorized.
        if (currentGeneration != null && nextGeneration != null && nextGeneration < currentGeneration) {
            return ReleaseTransitionReason.STALE_GENERATION
        }
        return ReleaseTransitionReason.AUTHORIZED
    }

    private fun admits(
        release: ReleaseCatalogDescriptor,
        cohort: String,
    ): Boolean {
        // The catalog's target cohorts are normalised before comparing, so " Beta " targets
        // "beta". The install's cohort is compared as given.
        if (release.targetCohorts.any { normalizeCohortValue(it) == cohort }) return true
        if (release.rolloutCohortCount >= FULL_ROLLOUT) return true
        // Only a numeric cohort can fall inside a partial rollout. For example, cohort "37" is
        // admitted when the count is at least 37. Cohort "0", a non-numeric cohort, or digits too
        // long for an Int are never admitted this way.
        val numeric = cohort.takeIf { value -> value.all { it in '0'..'9' } }?.toIntOrNull() ?: return false
        return numeric in 1..release.rolloutCohortCount
    }

    /**
     * Gives the lowercase hex of the SHA-256 of the UTF-8 bytes, which is 64 characters.
     */
    internal fun sha256Hex(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
