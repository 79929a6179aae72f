/*
 * Shared helpers for the tests. They provide a Robolectric application with a version name, the
 * bundles.json and zip archives that StubUpdateServer reads from a folder, a blocking update
 * check, and decoding of the events an instance queues. The server rereads bundles.json on every
 * request, so a test can rewrite the catalog between checks.
 */
package com.dordaren

import android.app.Application
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The host app, with the versionName that Robolectric's default manifest lacks. */
internal fun hostApp(versionName: String = "1.0.0"): Application {
    val app = RuntimeEnvironment.getApplication()
    // Robolectric's package info is changed in place, so later reads of this package see the given
    // versionName.
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = versionName
    return app
}

/**
 * Builds one bundles.json entry. A targetAppVersion of "*" puts it in app-version catalogs for any
 * app version, and enabled set to false moves it into the catalog's rollback releases.
 */
internal fun bundle(
    id: String,
    channel: String = "production",
    enabled: Boolean = true,
    rolloutCohortCount: Int = 1000,
    targetCohorts: List<String> = emptyList(),
    shouldForceUpdate: Boolean = false,
): JSONObject =
    JSONObject()
        .put("id", id)
        .put("channel", channel)
        .put("targetAppVersion", "*")
        .put("enabled", enabled)
        .put("rolloutCohortCount", rolloutCohortCount)
        .put("targetCohorts", JSONArray(targetCohorts))
        .put("shouldForceUpdate", shouldForceUpdate)

/** Writes the stub server's bundles.json into [folder]. */
internal fun writeCatalog(
    folder: File,
    generation: Long,
    vararg bundles: JSONObject,
) = File(folder, "bundles.json").writeText(JSONObject().put("generation", generation).put("bundles", JSONArray(bundles)).toString())

/** Writes <id>.zip holding an index.android.bundle into [folder]. */
internal fun writeArchive(
    folder: File,
    id: String,
) = ZipOutputStream(File(folder, "$id.zip").outputStream()).use {
    // Writes one entry at the archive root whose text, "// bundle <id>", StagingTest reads back
    // after unpacking.
    it.putNextEntry(ZipEntry("index.android.bundle"))
    it.write("// bundle $id".toByteArray())
    it.closeEntry()
}

/**
 * Runs the suspending checkForUpdate on the calling thread with the app-version strategy, passing
 * the channel through unchanged.
 */
internal fun DordaRenInstance.check(channel: String? = null) =
    runBlocking { checkForUpdate(DordaRenCheckOptions(DordaRenUpdateStrategy.APP_VERSION, channel = channel)) }

internal fun DordaRenInstance.events(): List<JSONObject> =
    takeEvents()?.let { raw -> JSONArray(raw).let { all -> List(all.length()) { all.getJSONObject(it) } } }.orEmpty()

/**
 * Keeps the events with the given name and returns only their payload objects.
 */
internal fun List<JSONObject>.named(name: String) = filter { it.getString("name") == name }.map { it.getJSONObject("payload") }

internal const val BUNDLE_A = "0190a000-0000-7000-8000-00000000000a"
internal const val BUNDLE_B = "0190a000-0000-7000-8000-00000000000b"
