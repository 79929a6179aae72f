/*
 * Keeps one DordaRenImpl per instance name for the process under a lock on the map, so an impl's
 * constructor side effects, such as the recovery manager's launch, run once per name.
 */
package com.dordaren

import android.content.Context
import java.io.File

/** Makes and keeps one [DordaRenImpl] per instance name. */
@OptIn(InternalDordaRenApi::class)
internal class DordaRenInstanceRegistry {
    private val impls = HashMap<String, DordaRenImpl>()

    /** The impl of [name]; "main" claims [options] first and is built from the claimed values. */
    fun impl(
        context: Context,
        name: String,
        options: DordaRenOptions,
    ): DordaRenImpl =
        synchronized(impls) {
            // Main's options are claimed on every call, even when its impl already exists; other
            // names keep the options they were first built with.
            if (name == MAIN) MainInstanceConfiguration.shared.claim(options)
            impls.getOrPut(name) {
                if (name == MAIN) {
                    MainInstanceConfiguration.shared.createImpl(context.applicationContext)
                } else {
                    DordaRenImpl(context, DordaRenInstanceEnvironment.named(name, options))
                }
            }
        }

    /** The instance whose bundles folder holds [sourceURL]'s file, else "main". */
    fun resolveName(
        context: Context,
        sourceURL: String,
    ): String {
        // Example: filesDir/dordaren/extra/bundles/<id>/index.android.bundle becomes
        // extra/bundles/<id>/index.android.bundle, giving extra; a path outside dordaren starts
        // with .., and a failed resolution falls back to main.
        val root = File(context.filesDir, "dordaren").canonicalFile
        val relative =
            runCatching { File(sourceURL.removePrefix("file://")).canonicalFile.toRelativeString(root) }
                .getOrNull() ?: return MAIN
        val parts = relative.split(File.separatorChar)
        return if (parts.size > 2 && parts[0] != ".." && parts[1] == "bundles") parts[0] else MAIN
    }

    companion object {
        private const val MAIN = "main"
        val shared = DordaRenInstanceRegistry()
    }
}
