/*
 * Wraps an instance's impl for host code: construction registers the context with the recovery
 * attribution, gets or builds the impl from the registry and, for "main", starts the post-crash
 * check. That last step must follow the impl lookup, because building the main impl is what
 * prepares the post-crash check. Update calls go through NativeUpdateCheck, which receives the
 * impl through a lambda.
 */
package com.dordaren

import android.content.Context

/**
 * An over-the-air update instance, the one entry a host uses: "main" for the app's own bundle, or
 * a name of its own for an extra bundle.
 */
@OptIn(InternalDordaRenApi::class)
class DordaRenInstance(
    context: Context,
    val name: String,
    private val options: DordaRenOptions,
) {
    private val context: Context = context.applicationContext ?: context
    private val impl: DordaRenImpl

    init {
        DordaRenRecoveryAttribution.shared.track(this.context)
        impl = DordaRenInstanceRegistry.shared.impl(this.context, name, options)
        if (name == "main") DordaRenRecoveryManager.startPostCrashCheck()
    }

    /** Checks the update server; the update found, or null when nothing applies. */
    suspend fun checkForUpdate(options: DordaRenCheckOptions): DordaRenUpdate? =
        NativeUpdateCheck.checkForUpdate(context, name, { impl }, NativeCheckRequest(this.options, options))

    /** Drops a switched channel and its selection; false when nothing was switched. */
    suspend fun resetChannel(): Boolean = NativeUpdateCheck.resetChannel(context, name) { impl }

    /** The JS bundle this launch runs, or null for the app's builtin bundle. */
    fun getJSBundleFile(): String? = impl.launchBundleFile?.absolutePath

    /** The queued update events of the current build, as a JSON array, or null. */
    fun takeEvents(): String? = NativeUpdateCheck.checker(context, name) { impl }.events.take()
}
