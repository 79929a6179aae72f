/*
 * Returns one random install ID per identity file, taken from the memory cache, else loaded from
 * the file, else newly generated and saved; forFile shares one instance per file path.
 */
package com.dordaren

import android.content.Context
import java.io.File
import java.util.UUID

/**
 * Persists installation-scoped Hot Updater identity.
 */
internal class InstallIdentityService(
    private val identityFile: File,
) {
    /**
     * Cached identity; it is read and written only under the lock of getInstallId.
     */
    private var identity: InstallationIdentity? = null

    @Synchronized
    fun getInstallId(): String {
        identity?.let { return it.installId }

        val loaded = InstallationIdentity.loadFromFile(identityFile)
        if (loaded != null) {
            identity = loaded
            return loaded.installId
        }

        val created = InstallationIdentity(
            installId = UUID.randomUUID().toString(),
        )
        created.saveToFile(identityFile)
        identity = created
        return created.installId
    }

    companion object {
        private val services = mutableMapOf<String, InstallIdentityService>()

        fun create(context: Context): InstallIdentityService =
            forFile(NoBackupStorage.file(context, "install-identity.json"))

        @Synchronized
        internal fun forFile(identityFile: File): InstallIdentityService =
            services.getOrPut(identityFile.absolutePath) {
                InstallIdentityService(identityFile)
            }
    }
}
