/*
 * Holds one update instance's state: a SharedPreferences file named after the instance and
 * optional isolation key, plus downloaded bundles under filesDir/dordaren/<name>/bundles. Catalog
 * guards gate selections: acceptReleaseCatalog stores one guard per scope, and
 * commitReleaseSelection writes the active selection only while the receipt's guard is still the
 * stored one. updateBundle downloads an archive into a .zip.part file, unpacks it into a .part
 * folder, renames that folder to the bundle id and only then commits the receipt.
 * launchedSelection is computed during construction by the recovery manager, after preferences and
 * bundlesDir are set, because it reads and rewrites them through this instance.
 */
package com.dordaren

import android.content.Context
import android.content.pm.PackageManager
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream
import okhttp3.Headers.Companion.toHeaders
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * One update instance: its storage, selections, catalog guards, crash history and bundles.
 */
@InternalDordaRenApi
class DordaRenImpl(
    context: Context,
    internal val environment: DordaRenInstanceEnvironment,
) {
    /**
     * Keeps the application context so the instance holds no activity; falls back to the given
     * context when it has none.
     */
    private val context: Context = context.applicationContext ?: context

    val name: String get() = environment.name

    /**
     * One preferences file per instance, e.g. "dordaren.main", or "dordaren.main.k" with isolation
     * key k, so instances and isolated configurations never share keys.
     */
    private val preferences =
        this.context.getSharedPreferences(
            "dordaren." + name + (environment.isolationKey?.let { ".$it" } ?: ""),
            Context.MODE_PRIVATE,
        )

    /**
     * Each downloaded bundle lives in a folder named after its bundle id under this directory;
     * bundleDirOf and the registry's resolveName both rely on this <name>/bundles layout.
     */
    internal val bundlesDir = File(this.context.filesDir, "dordaren/$name/bundles")

    fun getItem(key: String): String? = preferences.getString(key, null)

    fun setItem(
        key: String,
        value: String?,
    ) {
        // commit writes synchronously, so the value is stored before setItem returns; a null value
        // removes the key, which is how the selection setters clear a selection.
        preferences.edit().apply { if (value == null) remove(key) else putString(key, value) }.commit()
    }

    /**
     * Null when the package lookup fails or the package has no versionName.
     */
    internal val appVersion: String?
        get() = runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull()

    internal val minBundleId: String
        get() =
            runCatching {
                // Read from the application's manifest meta-data; a missing entry or a failed
                // lookup gives NIL_UUID.
                context.packageManager
                    .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                    .metaData
                    ?.getString(MIN_BUNDLE_ID_META_DATA)
            }.getOrNull() ?: NIL_UUID

    internal val defaultChannel: String get() = environment.defaultChannel(context)

    /**
     * A channel switched by commitReleaseSelection wins over the default until resetChannel
     * removes it.
     */
    internal val channel: String get() = getItem(CHANNEL_KEY) ?: defaultChannel

    internal val fingerprintHash: String? get() = environment.fingerprintHash(context)

    /** A stable cohort from 1 to 1000, derived from this install's id. */
    internal val cohort: String by lazy {
        // Reads the first eight hex characters of the hashed install id as a number up to
        // 4294967295, so mod 1000 plus 1 gives 1 to 1000; e.g. a prefix of 000003e9 is 1001,
        // giving cohort 2. Being lazy, the install id is read only when a cohort is first needed.
        val installId = InstallIdentityService.create(this.context).getInstallId()
        (ReleaseSelector.sha256Hex(installId).take(8).toLong(16) % 1000 + 1).toString()
    }

    internal val crashHistory: List<String>
        get() = readArray(CRASH_HISTORY_KEY)

    /**
     * Stored as JSON under ACTIVE_KEY; unreadable JSON reads back as null, and assigning null
     * removes the key.
     */
    internal var activeSelection: PersistedSelection?
        get() = readSelection(ACTIVE_KEY)
        set(value) = setItem(ACTIVE_KEY, value?.toJson()?.toString())

    /**
     * The last selection whose content showed; the recovery manager falls back to it after an
     * interrupted launch.
     */
    internal var stableSelection: PersistedSelection?
        get() = readSelection(STABLE_KEY)
        set(value) = setItem(STABLE_KEY, value?.toJson()?.toString())

    /**
     * Records each bundle id once, keeping first-seen order; the recovery manager calls it for a
     * launch that never showed content.
     */
    internal fun addCrash(bundleId: String) {
        val history = crashHistory
        if (bundleId !in history) setItem(CRASH_HISTORY_KEY, JSONArray(history + bundleId).toString())
    }

    /** Accepts a catalog unless an older generation, or the same generation with another hash. */
    @Synchronized
    internal fun acceptReleaseCatalog(guard: ReleaseSelectionGuard): Boolean {
        val accepted = readGuard(guard.scopeKey)
        // Generations are compared only when both are known; if either is null the new guard
        // always replaces the stored one. E.g. stored generation 5 with hash A: generation 4 is
        // refused, 5 with hash B is refused, 5 with hash A or any 6 is accepted and stored.
        if (accepted?.generation != null && guard.generation != null) {
            if (guard.generation < accepted.generation) return false
            if (guard.generation == accepted.generation && guard.catalogHash != accepted.catalogHash) return false
        }
        // Guards are stored per scope key, so catalogs of different scopes never block each other.
        setItem(guardKey(guard.scopeKey), guard.toJson().toString())
        return true
    }

    /**
     * True only while the guard equals (by ==) the one last accepted for its scope, so a newer
     * accepted catalog makes older receipts stale.
     */
    @Synchronized
    internal fun isReleaseSelectionCurrent(guard: ReleaseSelectionGuard): Boolean = readGuard(guard.scopeKey) == guard

    /** Makes [receipt] the active selection; its channel becomes the switched one unless it is the default. */
    @Synchronized
    internal fun commitReleaseSelection(receipt: PersistedSelection): Boolean {
        // Throws rather than returning false, so a caller holding a receipt from a superseded
        // catalog cannot commit it.
        if (!isReleaseSelectionCurrent(receipt.guard)) throw StaleReleaseSelectionException()
        activeSelection = receipt
        // Committing on the default channel removes any switched channel, because setItem with
        // null removes the key.
        setItem(CHANNEL_KEY, receipt.channel.takeIf { it != defaultChannel })
        return true
    }

    /** Drops a switched channel and the selections made on it; false when nothing was switched. */
    @Synchronized
    fun resetChannel(): Boolean {
        // Only a stored switched channel counts; without one nothing is changed.
        val switched = getItem(CHANNEL_KEY) ?: return false
        setItem(CHANNEL_KEY, null)
        // Example: switched channel beta with stable and active both on beta: the stable selection
        // is dropped and active becomes null, so the next launch runs the builtin bundle. An
        // active selection on another channel is kept.
        val stable = stableSelection?.takeIf { it.channel != switched }
        stableSelection = stable
        if (activeSelection?.channel == switched) activeSelection = stable
        return true
    }

    /**
     * Stores the request's RecoveryCheckConfig as JSON under its own key.
     */
    internal fun recordRecoveryRequest(request: NativeCheckRequest) =
        setItem(RecoveryCheckConfig.KEY, RecoveryCheckConfig.of(request).toJson())

    /** The selection this launch runs, fixed when the instance is made (after an interrupted launch is undone). */
    internal val launchedSelection: PersistedSelection? = DordaRenRecoveryManager.launch(this.context, this)

    /** The bundle folder of a selection, or null for the builtin bundle. */
    internal fun bundleDirOf(selection: PersistedSelection?): File? =
        selection?.takeIf { it.kind == SelectionKind.RELEASE.name }?.let { File(bundlesDir, it.bundleId) }

    /** The JS bundle this launch runs, or null for the builtin bundle. */
    val launchBundleFile: File?
        get() = bundleDirOf(launchedSelection)?.let { File(it, BUNDLE_FILE) }?.takeIf { it.isFile }

    /** Downloads the request's archive, unzips it into the bundles folder and commits its receipt. */
    internal fun updateBundle(
        request: StageBundleRequest,
        progress: (Double) -> Unit,
    ): StageBundleResult {
        // A request without an archive URL fails before anything is written to disk.
        val archiveUrl = request.archiveUrl ?: throw downloadFailure("The artifact has no archive", UpdateFailureReason.INVALID_RESPONSE)
        bundlesDir.mkdirs()
        // The .part names keep an unfinished download or unpack apart from the folder named after
        // the bundle id, which only the final rename fills.
        val archive = File(bundlesDir, "${request.bundleId}.zip.part")
        val unpacked = File(bundlesDir, "${request.bundleId}.part")
        try {
            download(archiveUrl, request, archive, progress)
            unzip(archive, unpacked)
            val target = File(bundlesDir, request.bundleId)
            // Any earlier folder with the same bundle id is removed before the rename.
            target.deleteRecursively()
            if (!unpacked.renameTo(target)) throw LocalStorageException(IOException("Cannot move the bundle into $target"))
        } finally {
            archive.delete()
            unpacked.deleteRecursively()
        }
        // Commits only after the bundle folder is in place, so a failed download or unpack leaves
        // the selections untouched; a stale receipt throws StaleReleaseSelectionException here.
        commitReleaseSelection(request.receipt)
        return StageBundleResult(BundleDelivery.ARCHIVE, patchFallback = false)
    }

    private fun download(
        url: String,
        request: StageBundleRequest,
        file: File,
        progress: (Double) -> Unit,
    ) {
        // newBuilder shares the common client's connection pool and settings while applying this
        // request's timeout to both connect and read.
        val client =
            httpClient.newBuilder()
                .connectTimeout(request.requestTimeoutMillis, TimeUnit.MILLISECONDS)
                .readTimeout(request.requestTimeoutMillis, TimeUnit.MILLISECONDS)
                .build()
        val call = client.newCall(Request.Builder().url(url).headers(effectiveHeaders(request.requestHeaders).toHeaders()).build())
        try {
            call.execute().use {
                if (!it.isSuccessful) throw downloadFailure("Download failed: HTTP ${it.code}", UpdateFailureReason.HTTP, it.code)
                val body = it.body ?: throw downloadFailure("Download failed: no body", UpdateFailureReason.INVALID_RESPONSE)
                // contentLength is -1 when the size is unknown, and then only the initial 0.0
                // report is made.
                val total = body.contentLength()
                progress(0.0)
                LocalStorageOutputStream.open(file).use { output ->
                    val input = body.byteStream()
                    val buffer = ByteArray(BUFFER_SIZE)
                    var received = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        received += read
                        // Example: with 200000 bytes in total, progress after the first full
                        // buffer of 65536 bytes is 0.32768.
                        if (total > 0) progress(received.toDouble() / total)
                    }
                }
            }
        } catch (error: LocalStorageException) {
            throw error
        } catch (error: IOException) {
            // Writing the file fails as local storage; anything else here is the network.
            throw downloadFailure("Download failed: ${error.message}", UpdateFailureReason.NETWORK, cause = error)
        }
    }

    private fun unzip(
        archive: File,
        target: File,
    ) {
        target.deleteRecursively()
        target.mkdirs()
        // The trailing separator keeps a sibling such as bundleX from passing the prefix test
        // meant for bundle.
        val root = target.canonicalPath + File.separator
        try {
            ZipInputStream(archive.inputStream().buffered()).use { zip ->
                generateSequence { zip.nextEntry }.forEach { entry ->
                    val file = File(target, entry.name)
                    // Canonical paths resolve .. and symlinks, so an entry like ../x that lands
                    // outside target aborts the unpack as a broken archive.
                    if (!file.canonicalPath.startsWith(root)) throw IOException("Entry outside the bundle: ${entry.name}")
                    if (entry.isDirectory) {
                        file.mkdirs()
                    } else {
                        file.parentFile?.mkdirs()
                        LocalStorageOutputStream.open(file).use { zip.copyTo(it) }
                    }
                }
            }
        } catch (error: LocalStorageException) {
            throw error
        } catch (error: IOException) {
            throw downloadFailure("Broken archive: ${error.message}", UpdateFailureReason.INVALID_RESPONSE, cause = error)
        }
        // The bundle file must sit at the archive root; an archive holding it only in a subfolder
        // is refused.
        if (!File(target, BUNDLE_FILE).isFile) {
            throw downloadFailure("Broken archive: no $BUNDLE_FILE", UpdateFailureReason.INVALID_RESPONSE)
        }
    }

    /**
     * Every failure built here is tagged with the DOWNLOAD stage and the ARTIFACT resource, with
     * an HTTP status only where one is passed.
     */
    private fun downloadFailure(
        message: String,
        reason: UpdateFailureReason,
        status: Int? = null,
        cause: Throwable? = null,
    ) = DordaRenException(
        message,
        UpdateFailure(UpdateFailureStage.DOWNLOAD, reason, status, UpdateFailureResource.ARTIFACT),
        cause,
    )

    /**
     * A missing key, malformed JSON or a non-string element all read as an empty list.
     */
    private fun readArray(key: String): List<String> =
        runCatching {
            val array = JSONArray(getItem(key) ?: return emptyList())
            List(array.length()) { array.getString(it) }
        }.getOrDefault(emptyList())

    private fun readSelection(key: String): PersistedSelection? =
        getItem(key)?.let { runCatching { PersistedSelection.fromJson(JSONObject(it)) }.getOrNull() }

    /**
     * An unreadable stored guard reads as null, which acceptReleaseCatalog treats as nothing
     * accepted.
     */
    private fun readGuard(scopeKey: String?): ReleaseSelectionGuard? =
        getItem(guardKey(scopeKey))?.let { runCatching { ReleaseSelectionGuard.fromJson(JSONObject(it)) }.getOrNull() }

    /**
     * A null scope key is written as the text null, so it still maps to one fixed key.
     */
    private fun guardKey(scopeKey: String?) = "$GUARD_KEY_PREFIX$scopeKey"

    companion object {
        private const val ACTIVE_KEY = "dordaren/active-selection"
        private const val STABLE_KEY = "dordaren/stable-selection"
        private const val CHANNEL_KEY = "dordaren/switched-channel"
        private const val CRASH_HISTORY_KEY = "dordaren/crash-history"
        private const val GUARD_KEY_PREFIX = "dordaren/catalog-guard/"
        private const val MIN_BUNDLE_ID_META_DATA = "com.dordaren.MIN_BUNDLE_ID"
        private const val NIL_UUID = "00000000-0000-0000-0000-000000000000"
        private const val BUNDLE_FILE = "index.android.bundle"
        private const val BUFFER_SIZE = 64 * 1024
        /**
         * One client for all instances; download derives per-request clients from it.
         */
        private val httpClient = OkHttpClient()
    }
}
