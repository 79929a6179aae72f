/*
 * Keeps the install's identity as a JSON object with one installId field. saveToFile writes it
 * through LocalStorageOutputStream. loadFromFile reads it back and turns a missing file,
 * unparsable JSON or a blank id into null, so callers can make a fresh identity.
 */
package com.dordaren

import java.io.File
import org.json.JSONObject

/** The identity of this install, kept in one JSON file. */
internal data class InstallationIdentity(
    val installId: String,
) {
    fun saveToFile(file: File) {
        // Parent folders are created first, because opening the stream fails when the folder is
        // missing.
        file.parentFile?.mkdirs()
        LocalStorageOutputStream.open(file).use {
            it.write(JSONObject().put("installId", installId).toString().toByteArray(Charsets.UTF_8))
        }
    }

    companion object {
        /** The identity in [file], or null when it is missing or unreadable. */
        fun loadFromFile(file: File): InstallationIdentity? =
            runCatching {
                val installId = JSONObject(file.readText(Charsets.UTF_8)).optNullableString("installId")
                installId?.takeIf { it.isNotBlank() }?.let(::InstallationIdentity)
            }.getOrNull()
    }
}
