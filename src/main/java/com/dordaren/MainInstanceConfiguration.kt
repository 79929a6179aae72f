package com.dordaren

import android.content.Context
import android.util.Log

/**
 * Owns the configuration of the built-in "main" [DordaRenImpl] instance.
 *
 * It records the values the "main" instance was created with, checks the values claimed through
 * [DordaRenOptions] against them, and warns about legacy writes that override claimed values.
 */
@OptIn(InternalDordaRenApi::class)
internal class MainInstanceConfiguration {
    companion object {
        val shared = MainInstanceConfiguration()

        private const val TAG = "DordaRenConfig"
    }

    /**
     * Snapshot of the values the shared "main" impl was built from, taken at the creation.
     */
    var createdWith: MainImplValues? = null
        /**
         * Synchronized so a read sees the snapshot recorded under the lock in createImpl.
         */
        @Synchronized
        get
        private set

    /**
     * Logs the warnings of [warnIfLegacyWriteOverrides].
     */
    @Volatile
    internal var logWarning: (String) -> Unit = { message -> Log.w(TAG, message) }

    /**
     * Builds the "main" [DordaRenImpl] and records the values it is built from.
     *
     * @param context the app context to build the impl from
     * @param create builds the impl from a context and an [DordaRenInstanceEnvironment]
     * @return the created "main" impl
     */
    fun createImpl(
        context: Context,
        create: (Context, DordaRenInstanceEnvironment) -> DordaRenImpl = { appContext, environment ->
            DordaRenImpl(
                appContext,
                environment,
            )
        },
    ): DordaRenImpl {
        // Reading and recording share the lock that claim holds, so a claim sees either no
        // snapshot or the one the impl is built from; create itself runs outside the lock.
        val values =
            synchronized(this) {
                MainImplValues.read(context).also { createdWith = it }
            }
        return create(context, DordaRenInstanceEnvironment.main(values))
    }

    /** Claims [options] for the "main" instance, checked against the values it was created with, if any */
    @Synchronized
    fun claim(options: DordaRenOptions) = claim(options, createdWith)

    /** Claims [options] for the "main" instance; records them as well while [createdWith] is null */
    @Synchronized
    fun claim(
        options: DordaRenOptions,
        createdWith: MainImplValues?,
    ) {
        /** Whether the "main" instance is already created and cannot change anymore */
        val alreadyCreated = createdWith != null

        val fields =
            listOf(
                Field(
                    name = "channel",
                    requested = options.channel.nonEmpty,
                    held = DordaRenConfig.channel.nonEmpty,
                    inUse = createdWith?.channel,
                ),
                Field(
                    name = "fingerprintHash",
                    requested = options.fingerprintHash.nonEmpty,
                    held = DordaRenConfig.fingerprintHash.nonEmpty,
                    inUse = createdWith?.fingerprintHash,
                ),
                Field(
                    name = "publicKey",
                    requested = options.publicKey.nonEmpty,
                    held = DordaRenConfig.publicKey.nonEmpty,
                    inUse = createdWith?.publicKey,
                ),
            )

        fields.forEach { field ->
            val requested = field.requested ?: return@forEach
            // After creation a requested value must equal the one in use, so requesting "beta"
            // when the impl was built with no channel fails. Before creation only a different
            // value held by the static config conflicts.
            val conflicts =
                if (alreadyCreated) {
                    field.inUse != requested
                } else {
                    field.held != null && field.held != requested
                }
            // Throwing before anything is recorded leaves a rejected claim without effect.
            if (conflicts) {
                throw IllegalArgumentException(
                    "DordaRen instance \"main\" was already created with another ${field.name}",
                )
            }
        }

        // Claims are remembered even after creation, so later legacy writes can still be warned
        // about.
        claimed += fields.mapNotNull { field -> field.requested?.let { field.name to it } }
        // After creation the recorded values stay unchanged; the check above already required the
        // requested ones to equal those in use.
        if (alreadyCreated) return

        options.channel.nonEmpty?.let { DordaRenConfig.recordedChannel = it }
        options.fingerprintHash.nonEmpty?.let { DordaRenConfig.recordedFingerprintHash = it }
        options.publicKey.nonEmpty?.let { DordaRenConfig.recordedPublicKey = it }
    }

    /**
     * Warns if [source] (a deprecated API) is writing a "main" configuration different from what it
     * was claimed with.
     *
     * ```kt
     * warnIfLegacyWriteOverrides("setPreferences", mapOf("channel" to "picked"))
     * -> Log.w(...)
     * ``` */
    @Synchronized
    fun warnIfLegacyWriteOverrides(
        source: String,
        written: Map<String, String?>,
    ) {
        val overrides =
            written.mapNotNull { (key, value) ->
                val claimedValue = claimed[key]?.takeIf { it != value.nonEmpty }
                    ?: return@mapNotNull null
                // The publicKey value is kept out of the message; other fields read like channel
                // "beta" with "picked", or with none when the write is null or empty.
                if (key == "publicKey") "publicKey" else "$key \"$claimedValue\" with ${value.nonEmpty?.let { "\"$it\"" } ?: "none"}"
            }
        // Written keys are forgotten even without a mismatch, so each claim warns at most once per
        // key.
        claimed -= written.keys
        if (overrides.isEmpty()) return

        logWarning(
            "$source replaced the ${overrides.joinToString()} that DordaRenOptions of instance \"main\" set. It is deprecated: pass channel, fingerprintHash, and publicKey only through DordaRenOptions.",
        )
    }

    /**
     * A "main" configuration field:
     *
     * @property requested the non-empty value from [DordaRenOptions]. When null, no value is given by it.
     * @property held The value from the static config. When null, nothing overrides it.
     * @property inUse value the built "main" was already initialized with.
     */
    private class Field(
        val name: String,
        val requested: String?,
        val held: String?,
        val inUse: String?,
    )

    /** What [DordaRenOptions] configured the "main" instance's values to warn about legacy writes (name to value). */
    private var claimed = mapOf<String, String>()

    private inline val String?.nonEmpty get() = this?.ifEmpty { null }
}
