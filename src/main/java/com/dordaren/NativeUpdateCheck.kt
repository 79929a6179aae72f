/*
 * Keeps one NativeUpdateChecker per name and routes update checks and channel resets to it.
 * Checkers are created lazily while holding a lock on the map, so concurrent callers with the same
 * name share one instance and its event queue. The impl factory runs when a checker is first
 * built, and again on each reset.
 */
@file:OptIn(InternalDordaRenApi::class)

package com.dordaren

import android.content.Context

/**
 * Native-owned control surface for update checking.
 */
internal object NativeUpdateCheck {
    private val checkers = HashMap<String, NativeUpdateChecker>()

    internal fun checker(
        context: Context,
        name: String,
        impl: () -> DordaRenImpl,
    ): NativeUpdateChecker = synchronized(checkers) {
        checkers.getOrPut(name) {
            // The application context is used so the cached checker does not keep an activity or
            // other short-lived context alive.
            val appContext = context.applicationContext
            NativeUpdateChecker(
                DordaRenImplUpdateCheckState(appContext, impl()),
                OkHttpUpdateCheckTransport(),
            )
        }
    }

    private fun Context.requireAppProcess(call: String) {
        check(!DordaRenProcess.isRestartProcess(this)) {
            "$call runs in the app's process, not Hot Updater's restart process"
        }
    }

    suspend fun checkForUpdate(
        context: Context,
        name: String,
        impl: () -> DordaRenImpl,
        request: NativeCheckRequest,
    ): DordaRenUpdate? {
        context.requireAppProcess("DordaRenInstance.checkForUpdate")
        return checker(context, name, impl).checkForUpdate(request)
    }

    suspend fun resetChannel(context: Context, impl: () -> DordaRenImpl): Boolean =
        resetChannel(context, "main", impl)

    suspend fun resetChannel(
        context: Context,
        name: String,
        impl: () -> DordaRenImpl,
    ): Boolean =
        checker(context, name, impl).let { it.resetChannel(ChannelResetAction({ impl().resetChannel() }, it)) }
}
