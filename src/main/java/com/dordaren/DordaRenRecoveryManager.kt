/*
 * Guards launches of downloaded bundles with a persisted interrupted-launch marker: launch writes
 * it when the selected bundle was downloaded, and credit clears it once that launch's content
 * shows. A marker still present at the next launch means the bundle never showed content, so it
 * joins the crash history and the active selection falls back to the stable one. Each launch
 * raises a per-name generation; runtimes bind to the generation current at registration, and
 * content credits a launch only while its generation is still current. launches and generations
 * are guarded by this object's lock, runtimeBindings by its own.
 */
package com.dordaren

import android.app.Activity
import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.facebook.react.bridge.ReactContext
import java.io.File
import java.util.WeakHashMap
import org.json.JSONObject

/**
 * Keeps launches safe: a launch of a downloaded bundle that never shows content is undone at the
 * next launch, and content that shows credits its launch and makes its selection stable.
 */
@OptIn(InternalDordaRenApi::class)
object DordaRenRecoveryManager {
    private const val MAIN = "main"
    private const val TAG = "DordaRenRecovery"
    private const val INTERRUPTED_LAUNCH_KEY = "dordaren/interrupted-launch"
    private const val UI_POLL_MS = 500L

    private class Launch(
        val impl: DordaRenImpl,
        val generation: Long,
        val selection: PersistedSelection?,
        val bundleDir: File?,
    )

    private class Binding(val instanceName: String, val generation: Long)

    /**
     * The latest launch per instance name in this process; replaced on every launch of that name.
     */
    private val launches = HashMap<String, Launch>()
    /**
     * Generations only grow within the process, starting at 1 for each name.
     */
    private val generations = HashMap<String, Long>()
    /**
     * Weak keys let a runtime be collected while it is still bound.
     */
    private val runtimeBindings = WeakHashMap<Any, Binding>()

    @Volatile
    private var postCrashCheck: PostCrashUpdateCheck? = null

    /**
     * Receives root tags together with the generations current at that time, resolves each tag's
     * owner through the recovery attribution and is given credit as its callback.
     */
    private val heldContent =
        DordaRenHeldContent(
            DordaRenMainThread,
            SystemClock::uptimeMillis,
            { DordaRenRecoveryAttribution.shared.rootOf(it) },
            ::credit,
        )

    /**
     * Launches [impl]: undoes a previous launch that never showed content, raises the instance's
     * launch generation and records this launch. Returns the selection this launch runs.
     */
    internal fun launch(
        context: Context,
        impl: DordaRenImpl,
    ): PersistedSelection? {
        if (impl.name == MAIN) {
            postCrashCheck =
                PostCrashUpdateCheck(
                    getItem = impl::getItem,
                    setItem = impl::setItem,
                    whenUiShown = ::whenUiShown,
                    check = { request -> NativeUpdateCheck.checker(context, MAIN) { impl }.checkForUpdate(request) },
                    isRestartProcess = { DordaRenProcess.isRestartProcess(context) },
                )
        }
        // An unreadable marker counts as no marker.
        val interrupted =
            impl.getItem(INTERRUPTED_LAUNCH_KEY)?.let {
                runCatching { InterruptedLaunch.fromJson(JSONObject(it)) }.getOrNull()
            }
        if (interrupted != null) {
            Log.w(TAG, "[$TAG] ${impl.name}: bundle ${interrupted.bundleId} never showed content; going back")
            impl.addCrash(interrupted.bundleId)
            // Example: stable A and interrupted B make A active again; stable B and interrupted B
            // leave no active selection, so the builtin bundle runs.
            impl.activeSelection = impl.stableSelection?.takeIf { it.bundleId != interrupted.bundleId }
            // Only main has a post-crash check; it is marked pending here and started later by
            // startPostCrashCheck.
            if (impl.name == MAIN) postCrashCheck?.markPending()
        }
        val selection = impl.activeSelection
        val bundleDir = impl.bundleDirOf(selection)
        // Generation and launch change under one lock, so no reader sees a launch whose generation
        // was not counted.
        synchronized(this) {
            val generation = (generations[impl.name] ?: 0L) + 1
            generations[impl.name] = generation
            launches[impl.name] = Launch(impl, generation, selection, bundleDir)
        }
        // bundleDir is non-null only for a release selection, so selection is non-null there; a
        // builtin launch removes the marker, leaving nothing to undo next time.
        impl.setItem(INTERRUPTED_LAUNCH_KEY, bundleDir?.let { InterruptedLaunch(selection!!.bundleId).toJson().toString() })
        return selection
    }

    /** Starts the post-crash update check of "main" if a recovery left it pending. */
    internal fun startPostCrashCheck() {
        postCrashCheck?.startIfPending()
    }

    /** Whether [sourceURL]'s file is in the bundle [name] launched in this process. */
    fun runsCurrentLaunch(
        name: String,
        sourceURL: String?,
    ): Boolean {
        // A name not launched in this process, or a null URL, never counts as current.
        val launch = synchronized(this) { launches[name] } ?: return false
        val url = sourceURL ?: return false
        val dir = launch.bundleDir ?: return url.startsWith("assets://")
        return runCatching {
            File(url.removePrefix("file://")).canonicalPath.startsWith(dir.canonicalPath + File.separator)
        }.getOrDefault(false)
    }

    /** Whether a runtime bound to [name] at registration runs its current launch; null when unknown. */
    fun runtimeRunsCurrentLaunch(
        name: String,
        runtime: Any?,
    ): Boolean? {
        // Null when the runtime was never bound or is bound to another name; otherwise the bound
        // generation is compared with the latest launch.
        val binding = boundTo(runtime)?.takeIf { it.instanceName == name } ?: return null
        return binding.generation == synchronized(this) { launches[name]?.generation }
    }

    internal fun boundGeneration(runtime: Any?): Long? = boundTo(runtime)?.generation

    private fun boundTo(runtime: Any?): Binding? = runtime?.let { synchronized(runtimeBindings) { runtimeBindings[it] } }

    /** The host calls this when a React runtime starts. */
    fun runtimeRegistered(reactContext: ReactContext) {
        val attribution = DordaRenRecoveryAttribution.shared
        attribution.registerRuntime(reactContext)
        // A sourceURL read that throws counts as null; a runtime whose instance has no launch here
        // stays unbound.
        val name = attribution.instanceOf(runCatching { reactContext.sourceURL }.getOrNull())
        val generation = name?.let { synchronized(this) { launches[it]?.generation } }
        if (generation != null) {
            synchronized(runtimeBindings) { runtimeBindings[reactContext] = Binding(name, generation) }
        }
        heldContent.runtimeRegistered()
    }

    /** The host calls this when the root with [rootTag] shows content. */
    fun contentAppeared(rootTag: Int) {
        // The generations are a snapshot, so a credit arriving after a relaunch names an old
        // generation and credit ignores it.
        heldContent.hold(rootTag, synchronized(this) { launches.mapValues { it.value.generation } })
        heldContent.runtimeRegistered()
    }

    /** Credits the launch [generation] of [name]: its content showed, so its selection is stable. */
    internal fun credit(
        name: String,
        generation: Long,
    ) {
        // A credit for a superseded generation, or for a name with no launch, is dropped.
        val launch = synchronized(this) { launches[name] }?.takeIf { it.generation == generation } ?: return
        // Clearing the marker and making the selection stable together means the next launch
        // neither undoes this bundle nor lacks it as a fallback; a credited builtin launch sets
        // the stable selection to null.
        launch.impl.setItem(INTERRUPTED_LAUNCH_KEY, null)
        launch.impl.stableSelection = launch.selection
    }

    /** Runs [action] once a started activity shows a ReactRootView. */
    private fun whenUiShown(action: () -> Unit) = DordaRenMainThread.post(UiShownWatch(action)::check)

    private class UiShownWatch(private val action: () -> Unit) {
        private val removers = WeakHashMap<Activity, () -> Unit>()
        private var done = false

        fun check() {
            // The action runs at most once even though layout callbacks and delayed polls may keep
            // arriving.
            if (done) return
            val started = DordaRenRecoveryAttribution.shared.startedActivities()
            if (started.any { it.hasReactRootView() }) {
                done = true
                // All layout listeners are detached before the action runs.
                removers.values.forEach { it() }
                removers.clear()
                action()
                return
            }
            // Each started activity gets one layout listener; its remover is kept so the listener
            // can be detached.
            started.filter { it !in removers }.forEach { removers[it] = it.watchGlobalLayout(::check) }
            // Until an activity starts there is no layout to watch.
            if (removers.isEmpty()) DordaRenMainThread.postDelayed(::check, UI_POLL_MS)
        }
    }
}
