/*
 * Defines the view of one instance that an update check reads and writes, and implements it over
 * DordaRenImpl. Each property is read again from the instance on every access, so the check sees
 * values as they are at the time of the call rather than a snapshot. The catalog, selection,
 * staging, recovery and storage calls forward directly to the instance. Only isOffline does its
 * own work, through the platform connectivity service.
 */
@file:OptIn(InternalDordaRenApi::class)

package com.dordaren

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/** What an update check reads from and writes to its instance. */
internal interface UpdateCheckState {
    val appVersion: String?
    val bundleId: String?
    val minBundleId: String
    val defaultChannel: String
    val channel: String
    val cohort: String
    val fingerprintHash: String?
    val crashHistory: List<String>
    val activeUpdateState: ActiveSelections

    fun acceptReleaseCatalog(guard: ReleaseSelectionGuard): Boolean

    fun isReleaseSelectionCurrent(guard: ReleaseSelectionGuard): Boolean

    fun commitReleaseSelection(receipt: PersistedSelection): Boolean

    fun updateBundle(
        request: StageBundleRequest,
        progress: (Double) -> Unit,
    ): StageBundleResult

    fun recordRecoveryRequest(request: NativeCheckRequest)

    fun isOffline(): Boolean

    fun getStorageItem(key: String): String?

    fun setStorageItem(
        key: String,
        value: String?,
    )
}

internal class DordaRenImplUpdateCheckState(
    private val context: Context,
    private val impl: DordaRenImpl,
) : UpdateCheckState {
    override val appVersion get() = impl.appVersion
    /**
     * This is the bundle of the launched selection, not the active one, so a bundle staged but not
     * yet launched is not reported. It is null while there is no launched selection.
     */
    override val bundleId get() = impl.launchedSelection?.bundleId
    override val minBundleId get() = impl.minBundleId
    override val defaultChannel get() = impl.defaultChannel
    override val channel get() = impl.channel
    override val cohort get() = impl.cohort
    override val fingerprintHash get() = impl.fingerprintHash
    override val crashHistory get() = impl.crashHistory
    /**
     * A new ActiveSelections is built on every read, pairing the active selection with the stable
     * one.
     */
    override val activeUpdateState get() = ActiveSelections(impl.activeSelection, impl.stableSelection)

    override fun acceptReleaseCatalog(guard: ReleaseSelectionGuard) = impl.acceptReleaseCatalog(guard)

    override fun isReleaseSelectionCurrent(guard: ReleaseSelectionGuard) = impl.isReleaseSelectionCurrent(guard)

    override fun commitReleaseSelection(receipt: PersistedSelection) = impl.commitReleaseSelection(receipt)

    override fun updateBundle(
        request: StageBundleRequest,
        progress: (Double) -> Unit,
    ) = impl.updateBundle(request, progress)

    override fun recordRecoveryRequest(request: NativeCheckRequest) = impl.recordRecoveryRequest(request)

    override fun isOffline(): Boolean {
        // Without a connectivity service the device counts as online. With no active network, or
        // no capabilities for it, the device counts as offline.
        val connectivity = context.getSystemService(ConnectivityManager::class.java) ?: return false
        val capabilities = connectivity.getNetworkCapabilities(connectivity.activeNetwork) ?: return true
        // A network counts as online only when it reports the internet capability.
        return !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Storage goes to the instance's own item store, so keys of different instances stay separate.
     */
    override fun getStorageItem(key: String) = impl.getItem(key)

    override fun setStorageItem(
        key: String,
        value: String?,
    ) = impl.setItem(key, value)
}
