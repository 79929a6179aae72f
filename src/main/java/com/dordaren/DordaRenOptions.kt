/*
 * Holds the public configuration types: per-instance options, per-check options, the static
 * DordaRenConfig of "main", and DordaRenInstanceEnvironment, which turns either source into
 * lambdas read on each call. An environment reports an empty channel, fingerprint or key as unset,
 * and an unset channel as "production".
 */
package com.dordaren

/** How a [DordaRenInstance] reaches its update server. */
data class DordaRenOptions(
    val baseURL: String,
    val requestHeaders: Map<String, String> = emptyMap(),
    val requestTimeoutMillis: Long = 5_000,
    val channel: String? = null,
    val fingerprintHash: String? = null,
    val publicKey: String? = null,
)

/** One update check; unset values fall back to the instance's [DordaRenOptions]. */
data class DordaRenCheckOptions(
    val updateStrategy: DordaRenUpdateStrategy,
    val requestHeaders: Map<String, String> = emptyMap(),
    val channel: String? = null,
    val requestTimeoutMillis: Long? = null,
)

/**
 * The static configuration of the "main" instance. A write to [channel], [fingerprintHash] or
 * [publicKey] is the deprecated path: it warns when it overrides a value that [DordaRenOptions]
 * claimed, then records the value.
 */
object DordaRenConfig {
    /** The recorded values; a claim writes them without a warning. */
    @Volatile
    internal var recordedChannel: String? = null

    @Volatile
    internal var recordedFingerprintHash: String? = null

    @Volatile
    internal var recordedPublicKey: String? = null

    /**
     * Reading returns the recorded value whether it came from a claim or from this setter.
     */
    var channel: String?
        get() = recordedChannel
        set(value) {
            warnIfOverridesClaim("channel", value)
            recordedChannel = value
        }

    var fingerprintHash: String?
        get() = recordedFingerprintHash
        set(value) {
            warnIfOverridesClaim("fingerprintHash", value)
            recordedFingerprintHash = value
        }

    var publicKey: String?
        get() = recordedPublicKey
        set(value) {
            warnIfOverridesClaim("publicKey", value)
            recordedPublicKey = value
        }

    /**
     * Passes the qualified property name and a one-entry map of the new value to the main
     * configuration, which decides whether to warn.
     */
    private fun warnIfOverridesClaim(
        name: String,
        value: String?,
    ) = MainInstanceConfiguration.shared.warnIfLegacyWriteOverrides("DordaRenConfig.$name", mapOf(name to value))

    /** Keeps the "main" instance's storage apart from another configuration's. */
    @Volatile
    var isolationKey: String? = null
}

/** Where an instance's name, channel, fingerprint and public key come from. */
class DordaRenInstanceEnvironment private constructor(
    val name: String,
    internal val isolationKey: String?,
    private val channel: () -> String?,
    private val fingerprint: () -> String?,
    private val key: () -> String?,
) {
    /**
     * Example: a channel of null or an empty string gives production.
     */
    @Suppress("UNUSED_PARAMETER")
    fun defaultChannel(context: android.content.Context): String = channel()?.ifEmpty { null } ?: DEFAULT_CHANNEL

    @Suppress("UNUSED_PARAMETER")
    fun fingerprintHash(context: android.content.Context): String? = fingerprint()?.ifEmpty { null }

    @Suppress("UNUSED_PARAMETER")
    fun publicKey(context: android.content.Context): String? = key()?.ifEmpty { null }

    /**
     * main reads DordaRenConfig on every call, so later writes change it; main(values) and named
     * capture values fixed at creation.
     */
    companion object {
        private const val DEFAULT_CHANNEL = "production"

        /** "main", reading [DordaRenConfig] on every call. */
        val main =
            DordaRenInstanceEnvironment(
                "main",
                null,
                { DordaRenConfig.channel },
                { DordaRenConfig.fingerprintHash },
                { DordaRenConfig.publicKey },
            )

        /** "main", fixed to the values it was created with. */
        internal fun main(values: MainImplValues) =
            DordaRenInstanceEnvironment(
                "main",
                values.isolationKey,
                { values.channel },
                { values.fingerprintHash },
                { values.publicKey },
            )

        /** A named instance, configured by its own options. */
        fun named(
            name: String,
            options: DordaRenOptions,
        ) = DordaRenInstanceEnvironment(name, null, { options.channel }, { options.fingerprintHash }, { options.publicKey })
    }
}
