package com.dordaren

import android.content.Context

/**
 * A snapshot of the values the "main" [DordaRenImpl] is built from.
 *
 * It is enough to tell whether a later value is for the same instance or another one.
 */
internal class MainImplValues(
    val channel: String,
    val fingerprintHash: String?,
    val publicKey: String?,
    val isolationKey: String?,
) {
    companion object {
        /**
         * Reads the current values the "main" instance would be built from.
         *
         * @param context the app context
         * @return the values that would build the "main" instance
         */
        fun read(context: Context): MainImplValues {
            val main = DordaRenInstanceEnvironment.main
            // Every call reads the current values afresh, so comparing a stored snapshot with a
            // new one shows whether the inputs changed. isolationKey comes from DordaRenConfig,
            // not from the main environment.
            return MainImplValues(
                channel = main.defaultChannel(context),
                fingerprintHash = main.fingerprintHash(context),
                publicKey = main.publicKey(context),
                isolationKey = DordaRenConfig.isolationKey,
            )
        }
    }
}
