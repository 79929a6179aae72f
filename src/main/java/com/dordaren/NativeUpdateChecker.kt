/*
 * Checks a release catalog for a newer bundle, stages the chosen release and records lifecycle
 * events along the way. checkForUpdate runs check under a mutex: check resolves the channel and
 * cohort, fetches and validates the catalog, authorizes a transition and returns a DordaRenUpdate
 * whose updateBundle closure calls back into updateBundle. Staging runs in a lazily started
 * coroutine that takes over the held mutex and releases it when it finishes. A single inFlight
 * Staging lets repeated calls for the same target share one result and one progress fanout.
 * requestChannel and requestCohort are shared with the event queue and with HTTP recording.
 */
package com.dordaren

import android.util.Log
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Matching ignores case, so an upper-case scheme passes, and at least one character must follow
 * the scheme.
 */
private val HTTP_URL = Regex("^https?://.+", RegexOption.IGNORE_CASE)

internal fun requireValidBaseURL(baseURL: String) {
    val valid = baseURL.matches(HTTP_URL) &&
        try {
            !URL(baseURL).host.isNullOrEmpty()
        } catch (e: MalformedURLException) {
            false
        }
    require(valid) {
        "Invalid baseURL: $baseURL"
    }
}

/**
 * Stores JSONObject.NULL for a null value, because org.json removes the key on a plain null put;
 * the event then keeps the key as an explicit null.
 */
internal fun JSONObject.putNullable(
    name: String,
    value: Any?,
): JSONObject = put(name, value ?: JSONObject.NULL)

/** The string under [name], or null when it is absent or an explicit null. */
internal fun JSONObject.optNullableString(name: String): String? = if (isNull(name)) null else optString(name)

/**
 * JS-compatible encodeURIComponent (!'()*-._~ and A-Za-z0-9 stay literal).
 */
internal fun encodeURIComponent(value: String): String = buildString {
    val digits = "0123456789ABCDEF"
    // Works on UTF-8 bytes. Each byte becomes a Char of the same value, so only single-byte ASCII
    // can match the literal set, and every other byte is written as %XX in upper-case hex. For
    // example, "a b" gives "a%20b" and "é" gives "%C3%A9".
    for (byte in value.toByteArray(Charsets.UTF_8)) {
        // The mask turns negative bytes from multibyte sequences into 128..255, so both hex
        // lookups stay in range.
        val unit = byte.toInt() and 0xFF
        val char = Char(unit)
        when {
            char in 'A'..'Z' || char in 'a'..'z' || char in '0'..'9' ||
                char in "-_.!~*'()" -> append(char)
            else -> {
                // Writes the high nibble, then the low nibble: 0x20 becomes %20.
                append('%').append(digits[unit shr 4]).append(digits[unit and 0xF])
            }
        }
    }
}

/**
 * stagingScope uses a SupervisorJob, so one failed staging coroutine does not cancel the scope for
 * later stagings. transport is internal so the recording transport can call the unwrapped
 * transport.
 */
internal class NativeUpdateChecker(
    private val state: UpdateCheckState,
    internal val transport: UpdateCheckTransport,
    private val stagingScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    /**
     * Serializes checks, channel resets and staging. A staging holds it for the whole coroutine,
     * not just while it is being started.
     */
    private val mutex = Mutex()
    /**
     * Guards inFlight, which callers of updateBundle and the staging coroutine's cleanup both
     * touch.
     */
    private val inFlightLock = Any()
    /**
     * The staging that is currently running, or null. Only the coroutine that owns it clears it.
     */
    private var inFlight: Staging? = null

    /**
     * Channel of the latest check or install. It is attached to onHttpResponse events and written
     * and read on different threads.
     */
    @Volatile
    private var requestChannel: String? = null

    /**
     * Target key of the last committed staging, so updateBundle can confirm a commit without
     * staging again. whenIdle clears it every time it takes the mutex.
     */
    @Volatile
    private var lastCommittedTargetKey: String? = null

    /**
     * Once a check has run, this is passed to NativeUpdateEventQueue.buildOf in place of
     * state.cohort.
     */
    @Volatile
    private var requestCohort: String? = null

    /**
     * The queue persists through the state's storage items. Its last argument is a lambda, so it
     * reads requestCohort each time the queue calls it rather than once here.
     */
    internal val events = NativeUpdateEventQueue(
        StorageItemReader(state),
        StorageItemWriter(state),
        {
            NativeUpdateEventQueue.buildOf(
                state.appVersion,
                state.minBundleId,
                requestCohort ?: state.cohort,
            )
        },
    )

    /**
     * Catalog and artifact requests go through RecordingUpdateCheckTransport, so each HTTP
     * response is also queued as an onHttpResponse event. The recording transport keeps this
     * checker and uses it only when a request is made.
     */
    private val catalogClient =
        ReleaseCatalogClient(
            state = state,
            transport = RecordingUpdateCheckTransport(this),
        )

    /**
     * On success, pending onUpdateCheck events are dropped together with the reset. A failed reset
     * leaves the queue untouched.
     */
    suspend fun resetChannel(reset: suspend () -> Boolean): Boolean =
        whenIdle {
            reset().also { wasReset ->
                if (wasReset) {
                    lastCommittedTargetKey = null
                    events.remove("onUpdateCheck")
                }
            }
        }

    // Runs the block under the update mutex, forgetting the last committed target first.
    suspend fun <T> whenIdle(block: suspend () -> T): T {
        // Staging holds this same mutex until it finishes, so a check or reset waits for any
        // running staging to complete.
        mutex.withLock {
            lastCommittedTargetKey = null
            return block()
        }
    }

    /**
     * Returns only the DordaRenUpdate; the SelectedUpdate stays captured in its updateBundle
     * closure. Null means there is nothing to install.
     */
    suspend fun checkForUpdate(options: NativeCheckRequest): DordaRenUpdate? = whenIdle { check(options)?.update }

    /**
     * Installs the selection behind an update through one of three paths. It joins a running
     * staging for the same target key and adds onProgress to its fanout. Or, if the selection is
     * unstaged or its guard is no longer current, it takes the mutex and then either confirms an
     * existing commit or starts a new staging. Otherwise it returns true at once.
     */
    private suspend fun updateBundle(
        update: DordaRenUpdate,
        selection: SelectedUpdate,
        onProgress: ((Double) -> Unit)?,
    ): Boolean {
        // Only a staging with an equal targetKey is joined. A staging for another target makes
        // this call wait on the mutex below.
        val existing =
            synchronized(inFlightLock) {
                inFlight?.takeIf { it.update.targetKey == update.targetKey }
            }
        val staging =
            if (existing != null) {
                if (onProgress != null) {
                    existing.progress.add(onProgress)
                }
                existing
            } else if (!selection.staged || !state.isReleaseSelectionCurrent(selection.guard)) {
                // Blocks until a running check, reset or staging releases the mutex. Staging may
                // have committed in the meantime, which is why the next test reruns.
                mutex.lock()
                // Reached when this selection was staged but its guard has since failed, or when a
                // staging already committed this target. No download starts; the outcome depends
                // only on whether the guard is current now.
                if (selection.staged || lastCommittedTargetKey == update.targetKey) {
                    val committed =
                        try {
                            state.isReleaseSelectionCurrent(selection.guard)
                        } finally {
                            mutex.unlock()
                        }
                    // A stale guard throws StaleReleaseCatalogException rather than returning
                    // false.
                    if (committed) selection.staged = true else throw StaleReleaseCatalogException()
                    return committed
                }
                // On success the mutex stays locked; the staging coroutine releases it when staging finishes.
                try {
                    startStaging(update, selection, onProgress)
                } catch (error: Throwable) {
                    // Unlocks only when startStaging itself throws, since no coroutine then exists
                    // to release the mutex.
                    mutex.unlock()
                    throw error
                }
            } else {
                return true
            }

        // Every joined caller awaits the same Deferred, so an exception from the staging coroutine
        // is rethrown to each of them.
        return try {
            staging.result.await().committed.also { committed ->
                if (committed) selection.staged = true
            }
        } finally {
            // Detaches this caller's callback whether the staging commits, fails or this await is
            // cancelled, so the fanout stops calling it once the caller has its result.
            if (onProgress != null) {
                staging.progress.remove(onProgress)
            }
        }
    }

    /**
     * Builds the staging coroutine with a lazy start so inFlight points at its Staging before any
     * of its code runs. The coroutine's finally compares against that Staging and unlocks the
     * mutex that updateBundle took.
     */
    private fun startStaging(
        update: DordaRenUpdate,
        selection: SelectedUpdate,
        onProgress: ((Double) -> Unit)?,
    ): Staging {
        val fanout = ProgressFanout()
        if (onProgress != null) {
            fanout.add(onProgress)
        }
        // lateinit because the coroutine body refers to staging, which is assigned only after
        // async returns. The lazy start guarantees that the assignment happens first.
        lateinit var staging: Staging
        val result =
            stagingScope.async(start = CoroutineStart.LAZY) {
                try {
                    val committed = install(selection, fanout)
                    if (committed) {
                        selection.staged = true
                        // Lets a later updateBundle for the same target confirm the commit without
                        // staging again, until whenIdle clears the key.
                        lastCommittedTargetKey = update.targetKey
                        // Reports 1.0 only on commit; an install that returns false leaves
                        // progress where it was.
                        fanout.report(1.0)
                    }
                    StagingOutcome(committed)
                } catch (
                    @Suppress("TooGenericExceptionCaught") error: Exception,
                ) {
                    Log.w(TAG, "Update failed", error)
                    // The error is logged and rethrown, so it completes the Deferred exceptionally
                    // and reaches every awaiting caller.
                    throw error
                } finally {
                    // Clears inFlight only if it still points at this staging, and unlocks the
                    // mutex in the same critical section. A caller therefore never finds this
                    // staging in flight after the mutex is free.
                    synchronized(inFlightLock) {
                        if (inFlight === staging) inFlight = null
                        mutex.unlock()
                    }
                }
            }
        staging = Staging(update, result, fanout)
        synchronized(inFlightLock) {
            inFlight = staging
        }
        // Starts only after inFlight is set, which is the order the finally block relies on.
        result.start()
        return staging
    }

    /**
     * Runs inside check's try block, so an invalid baseURL or timeout is classified as UNKNOWN,
     * queued as onUpdateError and then rethrown.
     */
    private fun validateOptions(options: NativeCheckRequest) {
        requireValidBaseURL(options.baseURL)
        // The timeout must fit in an Int: 5000 passes, while 0 and 3_000_000_000 fail.
        require(options.requestTimeoutMillis in 1L..Int.MAX_VALUE.toLong()) {
            "requestTimeoutMillis must be between 1 and ${Int.MAX_VALUE}"
        }
    }

    /**
     * Resolves the inputs for one check: the runtime channel, an optional non-empty explicit
     * channel, the running bundle and the validated cohort. It then delegates to
     * checkReleaseCatalog. Failures there are classified as CHECK/CATALOG, queued as onUpdateError
     * and rethrown, and a null result queues an UNCHANGED onUpdateCheck event.
     */
    @Suppress("LongMethod")
    private suspend fun check(options: NativeCheckRequest): CheckedUpdate? {
        val currentAppVersion = state.appVersion
        val currentBundleId = resolveBundleId(state.bundleId)
        val minimumReleaseId = state.minBundleId
        val defaultChannel = state.defaultChannel
        val channel = state.channel
        val isChannelSwitched = channel != defaultChannel
        val runtimeChannel = if (isChannelSwitched) channel else defaultChannel
        // An empty channel option counts as none and falls back to the runtime channel.
        val explicitChannel = options.channel?.takeIf { it.isNotEmpty() }
        val targetChannel = explicitChannel ?: runtimeChannel
        // Runs before the app-version check and outside the try block below. An invalid cohort
        // therefore throws IllegalArgumentException without an onUpdateError event.
        val cohort = normalizeAndValidateCohort(state.cohort)
        if (currentAppVersion.isNullOrEmpty()) throw IllegalStateException("Failed to get app version")
        // Once the runtime channel differs from the default, only that channel may be named
        // explicitly. With runtime "beta", an explicit "beta" passes and "alpha" throws.
        if (isChannelSwitched && explicitChannel != null && explicitChannel != runtimeChannel) {
            throw IllegalStateException(
                "Runtime channel is already switched to \"$runtimeChannel\". " +
                    "Call dordaRen.resetChannel() before checking \"$explicitChannel\".",
            )
        }
        // baseURL loses its trailing slashes, so a baseURL ending in "/" or "//" builds the same
        // catalog path as one without. validateOptions still checks the untrimmed value.
        val input =
            CheckInput(
                options = options,
                baseURL = options.baseURL.trimEnd('/'),
                currentAppVersion = currentAppVersion,
                currentBundleId = currentBundleId,
                minimumReleaseId = minimumReleaseId,
                currentChannel = runtimeChannel,
                targetChannel = targetChannel,
                explicitChannel = explicitChannel,
                cohort = cohort,
                fingerprintHash = state.fingerprintHash,
            )
        // Set before any request is made, so onHttpResponse events from this check carry its
        // target channel and the queue uses this cohort.
        requestChannel = targetChannel
        requestCohort = cohort

        val update =
            try {
                validateOptions(options)
                checkReleaseCatalog(input)
            } catch (
                @Suppress("TooGenericExceptionCaught") error: Exception,
            ) {
                // Cancellation passes through without an error event.
                if (error is CancellationException) throw error
                reportUpdateError(
                    error = error,
                    failure =
                        classifyUpdateError(
                            error,
                            UpdateFailureStage.CHECK,
                            UpdateFailureResource.CATALOG,
                        ),
                    scope = ErrorScope(currentBundleId, targetChannel, options.updateStrategy),
                )
                throw error
            }
        // With no update, the running release id is recorded as both releaseId and
        // previousReleaseId.
        if (update == null) {
            val runningId = runningReleaseId(currentBundleId, runtimeChannel)
            queueUnchanged(runtimeChannel, currentBundleId, runningId, runningId)
        }
        return update
    }

    /**
     * Records one HTTP exchange as an onHttpResponse event. The event holds the URL path only (no
     * host or query), the status and at most HTTP_RESPONSE_BODY_LIMIT characters of body.
     * bodyTruncated is true only for a body longer than that limit.
     */
    internal fun queueHttpResponse(
        request: UpdateCheckRequest,
        response: UpdateCheckResponse,
    ) {
        val responsePath =
            try {
                // An unparsable URL and an empty path are both recorded as "/".
                URL(request.url).path.ifEmpty { "/" }
            } catch (error: MalformedURLException) {
                "/"
            }
        val responseBody = response.body
        events.add(
            "onHttpResponse",
            JSONObject().apply {
                put("resource", request.resource)
                // Omitted until a check or install has set requestChannel.
                requestChannel?.let { put("channel", it) }
                put("path", responsePath)
                put("status", response.status)
                putNullable("body", responseBody?.take(HTTP_RESPONSE_BODY_LIMIT))
                put("bodyTruncated", responseBody != null && responseBody.length > HTTP_RESPONSE_BODY_LIMIT)
            },
        )
    }

    /**
     * Null release ids are written as explicit JSON nulls, so consumers always see both keys.
     */
    private fun queueUnchanged(
        channel: String,
        bundleId: String,
        releaseId: String?,
        previousReleaseId: String?,
    ) {
        events.add(
            "onUpdateCheck",
            JSONObject().apply {
                put("status", "UNCHANGED")
                put("channel", channel)
                put("bundleId", bundleId)
                putNullable("releaseId", releaseId)
                putNullable("previousReleaseId", previousReleaseId)
            },
        )
    }

    /**
     * Fetches the catalog for the target channel and runtime version, checks its scope and asks
     * ReleaseSelector for the desired release given the active selection. It returns null when
     * there is no catalog or no desired release, when the builtin is already in use, when the
     * desired selection equals the active one, or when the transition is rejected as
     * EMPTY_TARGET_SCOPE. Otherwise it queues UPDATE_AVAILABLE and returns the update together
     * with its SelectedUpdate.
     */
    @Suppress("LongMethod")
    private suspend fun checkReleaseCatalog(input: CheckInput): CheckedUpdate? {
        val options = input.options
        val targetChannelKey = ReleaseCatalogs.encodeChannelKey(input.targetChannel)
        val strategy = options.updateStrategy.releaseStrategy
        val appVersion = ReleaseCatalogs.canonicalizeAppVersion(input.currentAppVersion)
        // These two checks throw before the !! a few lines below can fail for either strategy.
        if (strategy == ReleaseStrategy.APP_VERSION && appVersion == null) {
            throw IllegalStateException("Failed to canonicalize app version")
        }
        val fingerprint = input.fingerprintHash
        if (strategy == ReleaseStrategy.FINGERPRINT && fingerprint.isNullOrEmpty()) {
            throw IllegalStateException("Fingerprint hash is required")
        }
        val runtimeVersion = if (strategy == ReleaseStrategy.APP_VERSION) appVersion!! else fingerprint!!
        val expectedScope =
            if (strategy == ReleaseStrategy.APP_VERSION) {
                ReleaseCatalogScope.AppVersion(PLATFORM, targetChannelKey)
            } else {
                ReleaseCatalogScope.Fingerprint(PLATFORM, targetChannelKey, runtimeVersion)
            }
        // The catalog URL is baseURL/release-catalogs/<app-version or
        // fingerprint>/android/<channel key>/<runtime version>. The runtime version is encoded the
        // way JavaScript's encodeURIComponent would encode it.
        val strategyPath = if (strategy == ReleaseStrategy.APP_VERSION) "app-version" else "fingerprint"
        val catalog =
            catalogClient.fetchReleaseCatalog(
                baseURL = input.baseURL,
                url =
                    "${input.baseURL}/release-catalogs/" +
                        "$strategyPath/$PLATFORM/$targetChannelKey/" +
                        encodeURIComponent(runtimeVersion),
                expectedScope = expectedScope,
                requestHeaders = options.requestHeaders,
                timeoutMillis = options.requestTimeoutMillis,
            )
        // A catalog whose scope key does not match the expected scope is rejected, even though the
        // client was given that scope.
        if (catalog != null && !ReleaseCatalogs.hasExpectedScope(catalog.scopeKey, expectedScope)) {
            throw InvalidUpdateResponseException("Received an invalid Release catalog")
        }
        // Recorded for both a missing catalog and a scope-valid one; a scope mismatch throws first
        // and skips it.
        state.recordRecoveryRequest(options)
        if (catalog == null) return null

        val catalogId = catalog.catalogId
        val scopeKey = catalog.scopeKey
        val crashHistory = state.crashHistory
        val activeState = state.activeUpdateState
        val activeSelection = activeState.activeSelection
        // True when the caller named a channel other than the runtime one, which permits leaving
        // the current scope.
        val explicitScopeChanged = input.explicitChannel != null && input.explicitChannel != input.currentChannel
        // The active selection confirms this catalog only when both the catalog id and the scope
        // key match.
        val scopeConfirmation =
            activeSelection?.takeIf {
                it.catalogId == catalogId && it.scopeKey == scopeKey
            }
        // An active selection with catalogId, scopeKey and generation all set must be confirmed by
        // this catalog. Otherwise the check throws UNSOLICITED_SCOPE, unless the channel was
        // changed explicitly.
        val hasScopeConfirmation =
            activeSelection?.catalogId != null &&
                activeSelection.scopeKey != null &&
                activeSelection.generation != null
        if (hasScopeConfirmation && scopeConfirmation == null && !explicitScopeChanged) {
            throw IllegalStateException("Release transition rejected: UNSOLICITED_SCOPE")
        }
        // Example: the active selection came from another catalog and the channel was changed
        // explicitly, so the anchor is minimumReleaseId instead of the running bundle.
        val effectiveAnchorBundleId =
            if (scopeConfirmation == null && (hasScopeConfirmation || explicitScopeChanged)) {
                input.minimumReleaseId
            } else {
                input.currentBundleId
            }
        // The hash covers every selection input. It goes into both the guard and the persisted
        // receipt.
        val selectionContextHash =
            ReleaseSelector.createSelectionContextHash(
                ReleaseSelectionContextInput(
                    anchorBundleId = effectiveAnchorBundleId,
                    anchorReleaseId = scopeConfirmation?.releaseId,
                    cohort = input.cohort,
                    minimumReleaseId = input.minimumReleaseId,
                    strategy = strategy,
                    runtimeVersion = runtimeVersion,
                    crashHistory = crashHistory,
                ),
            )
        val selectionGuard =
            ReleaseSelectionGuard(
                catalogId = catalogId,
                scopeKey = scopeKey,
                generation = catalog.generation,
                catalogHash = catalog.catalogHash,
                channel = input.targetChannel,
                selectionContextHash = selectionContextHash,
            )
        // Throws when the state refuses this guard; acceptReleaseCatalog decides what it refuses.
        if (!state.acceptReleaseCatalog(selectionGuard)) {
            throw InvalidUpdateResponseException("Rejected a stale or inconsistent Release catalog")
        }
        // The stable selection is used only if it came from this same catalog and scope.
        val stableSelection =
            activeState.stableSelection?.takeIf {
                it.catalogId == catalogId && it.scopeKey == scopeKey
            }
        // The running release id comes from whichever of the confirming selection and then the
        // stable selection has the anchor's bundle id, or is null. A null desired release ends the
        // check with no update.
        val desiredRelease =
            ReleaseSelector.selectDesiredRelease(
                response = catalog,
                input =
                    ReleaseSelectionInput(
                        input.minimumReleaseId,
                        effectiveAnchorBundleId,
                        scopeConfirmation?.releaseId,
                        RunningReleaseId.Explicit(
                            listOf(scopeConfirmation, stableSelection)
                                .firstOrNull { it?.bundleId == effectiveAnchorBundleId }
                                ?.releaseId,
                        ),
                        input.minimumReleaseId,
                        input.cohort,
                        crashHistory,
                    ),
            ) ?: return null
        // Nothing to do when the builtin is wanted, the running bundle is already the minimum
        // release, and no non-builtin selection is active.
        if (
            desiredRelease.kind == SelectionKind.BUILTIN &&
            input.currentBundleId == input.minimumReleaseId &&
            (activeSelection == null || activeSelection.kind == "BUILTIN")
        ) {
            return null
        }

        val desiredSelection =
            PersistedSelection(
                kind = desiredRelease.kind.name,
                releaseId = desiredRelease.releaseId,
                bundleId = desiredRelease.bundleId,
                catalogId = catalogId,
                scopeKey = scopeKey,
                generation = catalog.generation,
                catalogHash = catalog.catalogHash,
                channel = input.targetChannel,
                selectionContextHash = selectionContextHash,
            )
        // An active selection equal to the desired one means nothing would change.
        if (activeSelection == desiredSelection) return null
        val transitionReason =
            ReleaseSelector.authorizeReleaseTransition(
                current = activeSelection,
                next = desiredSelection,
                explicitScopeChanged = explicitScopeChanged,
            )
        // EMPTY_TARGET_SCOPE ends the check quietly with no update. Any other unauthorized reason
        // throws, and check reports it as onUpdateError.
        if (!transitionReason.authorized) {
            if (transitionReason == ReleaseTransitionReason.EMPTY_TARGET_SCOPE) return null
            throw IllegalStateException("Release transition rejected: ${transitionReason.name}")
        }
        val releaseDescriptor = desiredRelease.release

        // USE_BUILTIN selects the builtin. ADOPT_RELEASE applies when the active selection already
        // points at the desired bundle, so nothing is downloaded. Every other case is INSTALL,
        // which downloads the artifact.
        val transitionKind =
            when {
                desiredRelease.kind == SelectionKind.BUILTIN -> {
                    "USE_BUILTIN"
                }

                activeSelection?.bundleId == desiredRelease.bundleId -> {
                    "ADOPT_RELEASE"
                }

                else -> {
                    "INSTALL"
                }
            }
        // The from-release is taken from the active selection, then the stable one, whichever
        // holds the running bundle id.
        val fromReleaseId =
            listOf(activeSelection, activeState.stableSelection)
                .firstOrNull { it?.bundleId == input.currentBundleId }
                ?.releaseId
        val selected =
            SelectedUpdate(
                input = input,
                desiredBundleId = desiredRelease.bundleId,
                desiredReleaseId = desiredRelease.releaseId,
                receipt = desiredSelection,
                guard = selectionGuard,
                transitionKind = transitionKind,
                fromReleaseId = fromReleaseId,
                activeReleaseId = activeSelection?.releaseId,
                errorScope =
                    ErrorScope(
                        bundleId = input.currentBundleId,
                        channel = input.targetChannel,
                        updateStrategy = options.updateStrategy,
                        targetBundleId = desiredRelease.bundleId,
                        targetReleaseId = desiredRelease.releaseId,
                    ),
            )
        // Forcing is never reported for the bundle that is already running, whatever the release
        // says.
        val shouldForceUpdate =
            desiredRelease.bundleId != input.currentBundleId &&
                desiredRelease.shouldForceUpdate
        events.add(
            "onUpdateCheck",
            JSONObject().apply {
                put("status", "UPDATE_AVAILABLE")
                put("channel", input.targetChannel)
                put("fromBundleId", input.currentBundleId)
                putNullable("fromReleaseId", fromReleaseId)
                put("toBundleId", desiredRelease.bundleId)
                putNullable("toReleaseId", desiredRelease.releaseId)
                put("transitionKind", transitionKind)
                put("updateStatus", desiredRelease.status.name)
                put("shouldForceUpdate", shouldForceUpdate)
                put("updateStrategy", options.updateStrategy.value)
            },
        )
        // lateinit lets the updateBundle closure refer to the update under construction. The
        // closure reads it only when called, after the assignment.
        lateinit var update: DordaRenUpdate
        // targetKey prefers the release id over the bundle id, and updateBundle uses it to join or
        // skip stagings. shouldStageInBackground is true when the desired bundle is the one
        // already running. authenticationData is a JSON array string of kind, bundle id, release
        // id (JSON null if absent), channel, and the guard's catalog id, generation, catalog hash
        // and selection hash, in that order.
        update =
            DordaRenUpdate(
                targetKey = desiredRelease.releaseId ?: desiredRelease.bundleId,
                bundleId = desiredRelease.bundleId,
                status =
                    if (desiredRelease.status == DesiredReleaseStatus.ROLLBACK) {
                        DordaRenUpdateStatus.ROLLBACK
                    } else {
                        DordaRenUpdateStatus.UPDATE
                    },
                shouldForceUpdate = shouldForceUpdate,
                message = releaseDescriptor?.message,
                rolloutCohortCount = releaseDescriptor?.rolloutCohortCount ?: ReleaseSelector.FULL_ROLLOUT,
                targetCohorts = releaseDescriptor?.targetCohorts?.toList().orEmpty(),
                transitionKind = transitionKind,
                shouldStageInBackground = desiredRelease.bundleId == input.currentBundleId,
                authenticationData =
                    JSONArray()
                        .put(desiredRelease.kind.name)
                        .put(desiredRelease.bundleId)
                        .put(desiredRelease.releaseId ?: JSONObject.NULL)
                        .put(input.targetChannel)
                        .put(selectionGuard.catalogId)
                        .put(selectionGuard.generation)
                        .put(selectionGuard.catalogHash)
                        .put(selectionGuard.selectionContextHash)
                        .toString(),
                updateBundle = { onProgress -> updateBundle(update, selected, onProgress) },
            )
        return CheckedUpdate(update, selected)
    }

    /**
     * Every failure except cancellation is queued as onUpdateError, if it has a failure, before
     * being rethrown.
     */
    private suspend fun install(
        selection: SelectedUpdate,
        progress: ProgressFanout,
    ): Boolean =
        try {
            installSelection(selection, progress)
        } catch (
            @Suppress("TooGenericExceptionCaught") error: Exception,
        ) {
            if (error is CancellationException) throw error
            // A NativeCall.Failure carries a failure only when its cause is a DordaRenException.
            // Otherwise failure is null and reportUpdateError queues no event, though the
            // unwrapped error is still thrown.
            val updateError = if (error is NativeCall.Failure) error.cause else error
            val failure =
                if (error is NativeCall.Failure) {
                    (error.cause as? DordaRenException)?.failure
                } else {
                    // Other failures, such as those from resolving the artifact, are classified as
                    // DOWNLOAD/ARTIFACT.
                    classifyUpdateError(
                        updateError,
                        UpdateFailureStage.DOWNLOAD,
                        UpdateFailureResource.ARTIFACT,
                    )
                }
            reportUpdateError(updateError, failure, selection.errorScope)
            throw updateError
        }

    /**
     * Non-INSTALL kinds commit the receipt directly. INSTALL resolves the artifact, then stages
     * the bundle with progress, HTTP recording and the receipt. The guard is checked at the start
     * and again after resolving the artifact, so a catalog that changed during that network call
     * throws StaleReleaseCatalogException before staging begins.
     */
    @Suppress("LongMethod")
    @Throws(DordaRenException::class, StaleReleaseCatalogException::class)
    private suspend fun installSelection(
        selection: SelectedUpdate,
        progress: ProgressFanout,
    ): Boolean {
        val input = selection.input
        val options = input.options
        // Set again here because another check may have run with different values since this
        // selection was made.
        requestChannel = input.targetChannel
        requestCohort = input.cohort
        if (!state.isReleaseSelectionCurrent(selection.guard)) {
            throw StaleReleaseCatalogException()
        }
        if (selection.transitionKind != "INSTALL") {
            // Cached and builtin selections are committed without downloading anything.
            val installed = NativeCall.run { state.commitReleaseSelection(selection.receipt) }
            // Switching to the builtin drops any queued onBundleDownloaded event.
            if (installed && selection.transitionKind == "USE_BUILTIN") {
                events.remove("onBundleDownloaded")
            }
            // Adopting the release that is already running queues UNCHANGED, going from the
            // previously active release id to the adopted one.
            if (
                installed &&
                selection.transitionKind == "ADOPT_RELEASE" &&
                selection.desiredBundleId == selection.input.currentBundleId
            ) {
                queueUnchanged(
                    selection.receipt.channel,
                    selection.receipt.bundleId,
                    selection.receipt.releaseId,
                    selection.activeReleaseId,
                )
            }
            // A false result becomes StagingOutcome(false), so updateBundle returns false without
            // throwing.
            return installed
        }
        val artifact =
            catalogClient.resolveArtifact(
                baseURL = input.baseURL,
                currentBundleId = input.currentBundleId,
                desiredBundleId = selection.desiredBundleId,
                requestHeaders = options.requestHeaders,
                timeoutMillis = options.requestTimeoutMillis,
            )
        if (!state.isReleaseSelectionCurrent(selection.guard)) {
            throw StaleReleaseCatalogException()
        }
        val filesUrl = artifact.filesUrl
        // Artifact responses are recorded only when the artifact has a filesUrl. They are logged
        // against that URL with no headers.
        val result =
            NativeCall.run {
                state.updateBundle(
                    StageBundleRequest(
                        bundleId = selection.desiredBundleId,
                        channel = input.targetChannel,
                        manifestUrl = artifact.manifestUrl,
                        manifestFileHash = artifact.manifestFileHash,
                        assets = artifact.assets,
                        archiveUrl = artifact.archiveUrl,
                        receipt = selection.receipt,
                        filesUrl = artifact.filesUrl,
                        requestHeaders = options.requestHeaders,
                        requestTimeoutMillis = options.requestTimeoutMillis,
                        onResponse =
                            if (filesUrl != null) {
                                { status, body ->
                                    queueHttpResponse(
                                        UpdateCheckRequest(
                                            url = filesUrl,
                                            headers = emptyMap(),
                                            timeoutMillis = options.requestTimeoutMillis,
                                            resource = "artifact",
                                        ),
                                        UpdateCheckResponse(status, "", emptyMap(), body),
                                    )
                                }
                            } else {
                                null
                            },
                    ),
                    ProgressReporter(progress),
                )
            }
        // onBundleDownloaded is queued only for a different bundle; restaging the running bundle
        // records nothing.
        if (selection.desiredBundleId != input.currentBundleId) {
            events.add(
                "onBundleDownloaded",
                JSONObject().apply {
                    put("channel", input.targetChannel)
                    put("fromBundleId", input.currentBundleId)
                    putNullable("fromReleaseId", selection.fromReleaseId)
                    put("toBundleId", selection.desiredBundleId)
                    putNullable("toReleaseId", selection.desiredReleaseId)
                    put("updateStrategy", options.updateStrategy.value)
                    put("delivery", result.delivery.value)
                    put("patchFallback", result.patchFallback)
                },
            )
        }
        // Reaching this line means state.updateBundle did not throw, and that counts as committed.
        return true
    }

    /**
     * Maps an exception to the failure for an onUpdateError event. DordaRenException keeps its own
     * failure, and stale catalog or selection errors give null, so no event is queued. HTTP errors
     * keep their status, and bad responses or JSON become INVALID_RESPONSE. Other IOExceptions
     * become NETWORK with transport detail from the offline check, and anything else becomes
     * UNKNOWN. Branches are tried in order, so a type listed earlier wins over IOException.
     */
    private fun classifyUpdateError(
        error: Exception,
        stage: UpdateFailureStage,
        resource: UpdateFailureResource,
    ): UpdateFailure? =
        when (error) {
            is DordaRenException -> {
                error.failure
            }

            is StaleReleaseCatalogException,
            is StaleReleaseSelectionException,
            -> {
                null
            }

            is UpdateHttpException -> {
                UpdateFailure(
                    stage = stage,
                    reason = UpdateFailureReason.HTTP,
                    status = error.status,
                    resource = resource,
                )
            }

            is InvalidUpdateResponseException,
            is JSONException,
            -> {
                UpdateFailure(
                    stage = stage,
                    reason = UpdateFailureReason.INVALID_RESPONSE,
                    resource = resource,
                )
            }

            is IOException -> {
                UpdateFailure(
                    stage = stage,
                    reason = UpdateFailureReason.NETWORK,
                    resource = resource,
                    transport = UpdateFailure.transportOf(error, OfflineCheck(state)),
                )
            }

            else -> {
                UpdateFailure(
                    stage = stage,
                    reason = UpdateFailureReason.UNKNOWN,
                    resource = resource,
                )
            }
        }

    /**
     * A null failure queues nothing. Otherwise the failure fields, scope and message are queued,
     * and the exception class name is used when there is no message. releaseId is looked up on
     * state.channel rather than scope.channel. A given targetCohort replaces the cohort in the
     * queue's build key.
     */
    private fun reportUpdateError(
        error: Exception,
        failure: UpdateFailure?,
        scope: ErrorScope,
        targetCohort: String? = null,
    ) {
        if (failure == null) return
        events.add(
            "onUpdateError",
            JSONObject().apply {
                for ((key, value) in failure.toUserInfo()) {
                    put(key, value)
                }
                put("channel", scope.channel)
                put("bundleId", scope.bundleId)
                putNullable("releaseId", runningReleaseId(scope.bundleId, state.channel))
                put("updateStrategy", scope.updateStrategy.value)
                scope.targetBundleId?.let { put("targetBundleId", it) }
                scope.targetReleaseId?.let { put("targetReleaseId", it) }
                put("message", error.message ?: error.javaClass.name)
            },
            targetCohort?.let {
                NativeUpdateEventQueue.buildOf(state.appVersion, state.minBundleId, it)
            },
        )
    }

    /**
     * Returns the release id of the active selection, else the stable one, that matches both
     * bundle id and channel; null if neither matches.
     */
    private fun runningReleaseId(
        bundleId: String,
        channel: String,
    ): String? {
        val activeState = state.activeUpdateState
        return listOf(activeState.activeSelection, activeState.stableSelection)
            .firstOrNull { it != null && it.bundleId == bundleId && it.channel == channel }
            ?.releaseId
    }

    /**
     * A null, empty or NIL_UUID bundle id falls back to state.minBundleId.
     */
    private fun resolveBundleId(bundleId: String?): String =
        if (bundleId.isNullOrEmpty() || bundleId == NIL_UUID) state.minBundleId else bundleId

    /**
     * Accepts a normalized numeric cohort in 1..1000, otherwise whatever
     * ReleaseSelector.isCustomCohort allows; anything else throws IllegalArgumentException with
     * INVALID_COHORT_MESSAGE. For example, "42" returns at once, while "0" and "1001" fall through
     * to the custom check.
     */
    private fun normalizeAndValidateCohort(cohort: String): String {
        val normalized = ReleaseSelector.normalizeCohortValue(cohort)
        if (
            normalized.isNotEmpty() &&
            normalized.all { it in '0'..'9' } &&
            normalized.toIntOrNull() in 1..1000
        ) {
            return normalized
        }
        require(ReleaseSelector.isCustomCohort(normalized)) { INVALID_COHORT_MESSAGE }
        return normalized
    }

    /**
     * A snapshot of one check's resolved inputs, carried into selection and then install.
     */
    private class CheckInput(
        val options: NativeCheckRequest,
        val baseURL: String,
        val currentAppVersion: String,
        val currentBundleId: String,
        val minimumReleaseId: String,
        val currentChannel: String,
        val targetChannel: String,
        val explicitChannel: String?,
        val cohort: String,
        val fingerprintHash: String?,
    )

    private class CheckedUpdate(
        val update: DordaRenUpdate,
        val selection: SelectedUpdate,
    )

    /**
     * Everything installSelection needs for one chosen release. receipt is the selection to
     * persist, and guard is what isReleaseSelectionCurrent checks.
     */
    private class SelectedUpdate(
        val input: CheckInput,
        val desiredBundleId: String,
        val desiredReleaseId: String?,
        val receipt: PersistedSelection,
        val guard: ReleaseSelectionGuard,
        val transitionKind: String,
        val fromReleaseId: String?,
        val activeReleaseId: String?,
        val errorScope: ErrorScope,
    ) {
        /**
         * Volatile because the staging coroutine sets it on an IO thread while callers of
         * updateBundle read it on theirs.
         */
        @Volatile
        var staged = false
    }

    private class ErrorScope(
        val bundleId: String,
        val channel: String,
        val updateStrategy: DordaRenUpdateStrategy,
        val targetBundleId: String? = null,
        val targetReleaseId: String? = null,
    )

    /**
     * Shared by every caller that joins the same target: the result they await and the fanout
     * their progress callbacks are added to.
     */
    private class Staging(
        val update: DordaRenUpdate,
        val result: Deferred<StagingOutcome>,
        val progress: ProgressFanout,
    )

    private class StagingOutcome(
        val committed: Boolean,
    )

    private object NativeCall {
        // Wraps failures of native state changes in Failure; cancellation passes through unchanged.
        @Throws(CancellationException::class, Failure::class)
        suspend fun <T> run(block: suspend () -> T): T =
            try {
                block()
            } catch (error: CancellationException) {
                throw error
            } catch (
                @Suppress("TooGenericExceptionCaught") error: Exception,
            ) {
                throw Failure(error)
            }

        /**
         * Marks a failure from a native state change, so install can unwrap it and use only a
         * DordaRenException's own failure.
         */
        class Failure(
            override val cause: Exception,
        ) : Exception(cause)
    }

    companion object {
        /**
         * The maximum number of body characters kept in one onHttpResponse event.
         */
        private const val HTTP_RESPONSE_BODY_LIMIT = 4096
        private const val INVALID_COHORT_MESSAGE =
            "Invalid cohort. Use 1-1000 or a lowercase slug " +
                "without spaces, up to 64 characters."
        private const val NIL_UUID = "00000000-0000-0000-0000-000000000000"
        private const val PLATFORM = "android"
        private const val TAG = "DordaRenCheck"
    }
}
