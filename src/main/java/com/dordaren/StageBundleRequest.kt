/*
 * Carries one bundle download from the update check to the state's updateBundle. The request gives
 * the manifest, archive and files locations, the asset map, the headers and timeout, and the
 * receipt to commit. The result reports the delivery used and a patchFallback flag.
 */
package com.dordaren

/** What the checker hands the state to download and commit one bundle. */
internal class StageBundleRequest(
    val bundleId: String,
    val channel: String,
    val manifestUrl: String?,
    val manifestFileHash: String?,
    val assets: Map<String, String>,
    val archiveUrl: String?,
    val receipt: PersistedSelection,
    val filesUrl: String?,
    val requestHeaders: Map<String, String>,
    val requestTimeoutMillis: Long,
    val onResponse: ((Int, String?) -> Unit)?,
)

internal enum class BundleDelivery(val value: String) {
    ARCHIVE("archive"),
}

internal class StageBundleResult(
    val delivery: BundleDelivery,
    val patchFallback: Boolean,
)

/** One file an [ArtifactFileResolver] found. */
internal class ResolvedArtifactFile(val url: String)
