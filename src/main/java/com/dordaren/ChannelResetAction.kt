/*
 * Wraps a channel reset so that a successful reset also removes queued onBundleDownloaded events
 * from the checker.
 */
package com.dordaren

internal class ChannelResetAction(
    private val reset: suspend () -> Boolean,
    private val checker: NativeUpdateChecker,
) : suspend () -> Boolean {
    override suspend fun invoke(): Boolean {
        val wasReset = reset()
        if (wasReset) {
            checker.events.remove("onBundleDownloaded")
        }
        return wasReset
    }
}
