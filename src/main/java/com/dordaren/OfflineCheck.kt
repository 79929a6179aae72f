package com.dordaren

/** Bound reference to [UpdateCheckState.isOffline]. */
internal class OfflineCheck(private val state: UpdateCheckState) : () -> Boolean {
    /**
     * Asks the state on every call; the result is never cached.
     */
    override fun invoke() = state.isOffline()
}
