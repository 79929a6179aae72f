/*
 * Holds the data a release selection moves through. The inputs come from the instance, and
 * DesiredRelease is what the selector picks. PersistedSelection is the stored active, stable or
 * staged choice, and ReleaseSelectionGuard names the catalog it came from. A persisted selection
 * keeps its guard fields flat in its own JSON object, so its toJson and fromJson go through the
 * guard's JSON form. Scopes become key strings that are compared with the scopeKey a guard
 * carries, and transition reasons say whether a move between selections may go ahead.
 */
package com.dordaren

import org.json.JSONObject

internal enum class SelectionKind { BUILTIN, RELEASE }

internal enum class DesiredReleaseStatus { UPDATE, ROLLBACK }

internal enum class ReleaseStrategy { APP_VERSION, FINGERPRINT }

/** A bundle choice as stored: the active or stable selection, or a staging receipt. */
internal data class PersistedSelection(
    val kind: String,
    val releaseId: String?,
    val bundleId: String,
    val catalogId: String?,
    val scopeKey: String?,
    val generation: Long?,
    val catalogHash: String?,
    val channel: String,
    val selectionContextHash: String?,
) {
    /** The catalog guard this selection was made under. */
    val guard: ReleaseSelectionGuard
        get() = ReleaseSelectionGuard(catalogId, scopeKey, generation, catalogHash, channel, selectionContextHash)

    /**
     * Starts from the guard's JSON object and adds kind, releaseId and bundleId to that same
     * object, which is the flat layout fromJson reads back.
     */
    fun toJson(): JSONObject = guard.toJson().put("kind", kind).putNullable("releaseId", releaseId).put("bundleId", bundleId)

    companion object {
        // The guard fields are read first and copied in. kind, bundleId and channel are required,
        // so getString throws a JSONException when one of them is missing.
        fun fromJson(json: JSONObject): PersistedSelection =
            ReleaseSelectionGuard.fromJson(json).let {
                PersistedSelection(
                    kind = json.getString("kind"),
                    releaseId = json.optNullableString("releaseId"),
                    bundleId = json.getString("bundleId"),
                    catalogId = it.catalogId,
                    scopeKey = it.scopeKey,
                    generation = it.generation,
                    catalogHash = it.catalogHash,
                    channel = it.channel,
                    selectionContextHash = it.selectionContextHash,
                )
            }
    }
}

/** The catalog a selection is made from; the state accepts one guard per scope. */
internal data class ReleaseSelectionGuard(
    val catalogId: String?,
    val scopeKey: String?,
    val generation: Long?,
    val catalogHash: String?,
    val channel: String,
    val selectionContextHash: String?,
) {
    fun toJson(): JSONObject =
        JSONObject()
            .putNullable("catalogId", catalogId)
            .putNullable("scopeKey", scopeKey)
            .putNullable("generation", generation)
            .putNullable("catalogHash", catalogHash)
            .put("channel", channel)
            .putNullable("selectionContextHash", selectionContextHash)

    companion object {
        fun fromJson(json: JSONObject): ReleaseSelectionGuard =
            ReleaseSelectionGuard(
                catalogId = json.optNullableString("catalogId"),
                scopeKey = json.optNullableString("scopeKey"),
                generation = if (json.isNull("generation")) null else json.getLong("generation"),
                catalogHash = json.optNullableString("catalogHash"),
                channel = json.getString("channel"),
                selectionContextHash = json.optNullableString("selectionContextHash"),
            )
    }
}

/**
 * A key joins the strategy, platform and encoded channel, and fingerprint scopes add the hash. For
 * example, AppVersion("android", "beta") has the key "app-version/android/beta".
 */
internal sealed class ReleaseCatalogScope(val key: String) {
    class AppVersion(platform: String, channelKey: String) :
        ReleaseCatalogScope("app-version/$platform/$channelKey")

    class Fingerprint(platform: String, channelKey: String, fingerprintHash: String) :
        ReleaseCatalogScope("fingerprint/$platform/$channelKey/$fingerprintHash")
}

/**
 * The selector reads the id out of Explicit. A null id means no rollback entry can match the
 * running release.
 */
internal sealed class RunningReleaseId {
    data class Explicit(val releaseId: String?) : RunningReleaseId()
}

/**
 * The bundle ids here are compared with catalog bundle ids as strings.
 */
internal class ReleaseSelectionInput(
    val minimumReleaseId: String,
    val anchorBundleId: String,
    val anchorReleaseId: String?,
    val runningReleaseId: RunningReleaseId,
    val builtinBundleId: String,
    val cohort: String,
    val crashHistory: List<String>,
)

/**
 * Every field feeds createSelectionContextHash, so a change to any of them gives a different hash.
 */
internal class ReleaseSelectionContextInput(
    val anchorBundleId: String,
    val anchorReleaseId: String?,
    val cohort: String,
    val minimumReleaseId: String,
    val strategy: ReleaseStrategy,
    val runtimeVersion: String,
    val crashHistory: List<String>,
)

internal class DesiredRelease(
    val kind: SelectionKind,
    val releaseId: String?,
    val bundleId: String,
    val status: DesiredReleaseStatus,
    val shouldForceUpdate: Boolean,
    val release: ReleaseCatalogDescriptor?,
)

/**
 * Only AUTHORIZED carries true. Every other reason refuses the transition.
 */
internal enum class ReleaseTransitionReason(val authorized: Boolean) {
    AUTHORIZED(true),
    EMPTY_TARGET_SCOPE(false),
    UNSOLICITED_SCOPE(false),
    STALE_GENERATION(false),
}
