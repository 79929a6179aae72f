package com.dordaren

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Bundle
import android.view.View
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.UIManager
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.common.UIManagerType
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.WeakHashMap

/**
 * Decides which extra data-bundle instance (if any) a JS failure belongs to.
 *
 * The owning instance is resolved via [DordaRenInstanceRegistry]. The pure helpers live in
 * the companion and need no Activity/Context.
 */
class DordaRenRecoveryAttribution(
  private val resolveName: (Context, String) -> String = DordaRenInstanceRegistry.shared::resolveName,
  private val isStarted: (Activity) -> Boolean = { isActivityStarted(it) },
  runtimeRoots: DordaRenRuntimeRoots? = null,
  decorRoots: DordaRenDecorRoots? = null,
  private val runsCurrentLaunch: (String, String?) -> Boolean =
    { name, sourceURL -> DordaRenRecoveryManager.runsCurrentLaunch(name, sourceURL) },
  private val runtimeRunsCurrentLaunch: (String, Any?) -> Boolean? =
    { name, runtime -> DordaRenRecoveryManager.runtimeRunsCurrentLaunch(name, runtime) }
) {
  companion object {
    /**
     * Marker appended by [launchInstanceOf] to an instance whose bundle does not run the
     * current launch.
     */
    private const val EARLIER_LAUNCH_SUFFIX = "@earlier-launch"

    val shared = DordaRenRecoveryAttribution()

    /**
     * Source/bundle URLs a JS stack mentions, with any trailing numeric `:line:col` removed.
     */
    private val FRAME_SOURCE = Regex(
      """((?:[A-Za-z][A-Za-z0-9+.-]*://|/)[^\s()]*?)(?::\d+){1,2}(?=[)\s,]|$)"""
    )

    fun frameSources(stack: String): List<String> =
      FRAME_SOURCE.findAll(stack).map { it.groupValues[1] }.distinct().toList()

    /**
     * The named extra-data instance a single JS failure belongs to, or null when it cannot be
     * attributed to one (no source, ambiguous, or main). Same resolution as [instanceOfStack].
     */
    fun namedInstanceOfStack(
      stacks: List<String>,
      resolve: (String) -> String
    ): String? = instanceOfStack(stacks, resolve)?.takeIf { it != "main" }

    /**
     * Attribute a single JS failure's stack to the instance that owns its sources.
     * Returns null when the stack names no source or its sources resolve to more than one
     * instance.
     */
    fun instanceOfStack(
      stacks: List<String>,
      resolve: (String) -> String
    ): String? {
      // distinct keeps a source repeated across frames or stacks from being resolved twice.
      val sources = stacks.flatMap(::frameSources).distinct()
      if (sources.isEmpty()) return null
      // Sources resolving to more than one instance are ambiguous; main is "main".
      val instances = sources.map(resolve).toSet()
      // Example: sources resolving to {"main", "extra"} give null; all resolving to "extra" give
      // "extra".
      return instances.singleOrNull()
    }

    /**
     * Whether [instanceName] owns a view attributed to [viewInstance]. "main" also owns views
     * with no resolved instance.
     */
    fun owns(instanceName: String, viewInstance: String?): Boolean =
      if (instanceName == "main") viewInstance == null || viewInstance == "main"
      else viewInstance == instanceName
  }

  data class RootOwner(override val instanceName: String, val runtime: Any?) : DordaRenRootOwner {
    override fun boundTo(generations: Map<String, Long>): Map<String, Long> =
      DordaRenRecoveryManager.boundGeneration(runtime)
        ?.takeIf { instanceName in generations }
        ?.let { generations + (instanceName to it) } ?: generations
  }

  // Read without a lock, so writes must be visible across threads.
  @Volatile
  private var context: Context? = null
  private var trackedApplication: android.app.Application? = null
  private val runtimeRoots: DordaRenRuntimeRoots = runtimeRoots ?: UIManagerRuntimeRoots()
  private val decorRoots: DordaRenDecorRoots = decorRoots ?: DordaRenDecorRoots { activity ->
    val decor = activity.window?.peekDecorView() ?: return@DordaRenDecorRoots emptyList()
    decor.rootViewsIn().map { root ->
      val rootContext = runCatching { root.currentReactContext }.getOrNull()
      DordaRenDecorRoots.Root(
        rootTag = root.rootViewTag,
        sourceURL = runCatching { rootContext?.sourceURL }.getOrNull(),
        runtime = rootContext
      )
    }
  }

  // Weak keys keep these sets from holding Activities alive. Both sets are guarded by the
  // activities lock, because WeakHashMap is not thread-safe.
  private val activities = Collections.newSetFromMap(WeakHashMap<Activity, Boolean>())
  private val startedActivities = Collections.newSetFromMap(WeakHashMap<Activity, Boolean>())
  private val runtimes = mutableListOf<WeakReference<ReactContext>>()

  fun track(context: Context) {
    // The context is refreshed on every call, even when the callbacks are already registered.
    this.context = context.applicationContext
    val app = context.applicationContext as? android.app.Application ?: return
    // The lock makes only the first Application register the callbacks. Registration itself
    // happens outside the lock.
    synchronized(this) {
      if (trackedApplication != null) return
      trackedApplication = app
    }
    app.registerActivityLifecycleCallbacks(activityCallbacks)
  }

  fun noteActivity(activity: Activity) {
    synchronized(activities) { activities.add(activity) }
  }

  fun registerRuntime(reactContext: ReactContext) {
    // Only a fallback when track has not supplied a context.
    if (context == null) {
      context = reactContext.applicationContext
    }
    synchronized(runtimes) {
      // Prune entries whose context was GC'd without anyone calling unregisterRuntime(),
      // so this list cannot grow without bound across remounts.
      runtimes.removeAll { it.get() == null }
      if (runtimes.none { it.get() === reactContext }) {
        runtimes.add(WeakReference(reactContext))
      }
    }
  }

  fun unregisterRuntime(reactContext: ReactContext) {
    synchronized(runtimes) {
      // Drop the matching entry AND any entry whose context has already been GC'd.
      runtimes.removeAll { it.get() == null || it.get() === reactContext }
    }
  }

  fun startedActivities(): List<Activity> {
    val (observed, tracked) = synchronized(activities) {
      startedActivities.toList() to activities.toList()
    }
    val reactHosts = synchronized(runtimes) {
      runtimes.mapNotNull { it.get()?.currentActivity }
    }
    // Activities seen started by the lifecycle callbacks are kept unfiltered. Those only noted or
    // found through runtimes are passed through isStarted, since their start may never have been
    // observed.
    return (observed + (tracked + reactHosts).filter(isStarted)).distinct()
  }

  fun namedInstanceOfStack(stacks: List<String>): String? {
    val currentContext = context ?: return null
    return namedInstanceOfStack(stacks) { resolveName(currentContext, it) }
  }

  fun instanceOfStack(stacks: List<String>): String? {
    val currentContext = context ?: return null
    return instanceOfStack(stacks) { resolveName(currentContext, it) }
  }

  fun instanceOf(sourceURL: String?): String? {
    val url = sourceURL?.takeIf { it.isNotEmpty() } ?: return null
    // Without a context every non-empty URL counts as main; a null or empty URL gives null.
    val currentContext = context ?: return "main"
    return resolveName(currentContext, url)
  }

  /**
   * [instanceOf] plus launch currency: a non-main instance whose bundle does not run the
   * current launch is marked with [EARLIER_LAUNCH_SUFFIX]. `main` and unresolved sources are
   * returned unchanged.
   */
  fun launchInstanceOf(sourceURL: String?, runtime: Any? = null): String? {
    val name = instanceOf(sourceURL) ?: return null
    if (name == "main") return name
    // The runtime's own answer wins; null falls back to the sourceURL check.
    val runs = runtimeRunsCurrentLaunch(name, runtime) ?: runsCurrentLaunch(name, sourceURL)
    // The suffixed name never equals a plain instance name, so owns and showsViewOf do not count
    // roots from an earlier launch.
    return if (runs) name else "$name$EARLIER_LAUNCH_SUFFIX"
  }

  /**
   * Whether the named extra-data instance's content is on screen in [activity]: a root in the
   * Activity's decor tree that it owns or, for a non-main instance, one of its runtimes shown
   * in the Activity.
   */
  fun showsViewOf(activity: Activity, instanceName: String): Boolean {
    val onTheDecor = decorRoots.rootsIn(activity).any { root ->
      owns(instanceName, launchInstanceOf(root.sourceURL, root.runtime))
    }
    if (onTheDecor) return true
    // "main" is judged by decor roots only.
    if (instanceName == "main") return false
    return runtimeRoots.runtimesShownIn(activity).any { shown ->
      launchInstanceOf(shown.sourceURL, shown.runtime) == instanceName
    }
  }

  /**
   * The instance name whose root has [rootTag], or null if no root with that tag is found.
   */
  fun instanceOfRootTag(rootTag: Int): String? = rootOf(rootTag)?.instanceName

  fun rootOf(rootTag: Int): RootOwner? {
    // A runtime that claims the tag settles the answer. A null from launchInstanceOf (no
    // sourceURL) is returned as is, without falling through to the decor scan.
    runtimeRoots.runtimeOfRootTag(rootTag)?.let { claimant ->
      return launchInstanceOf(claimant.sourceURL, claimant.runtime)?.let { RootOwner(it, claimant.runtime) }
    }

    val activityCandidates = synchronized(activities) { activities.toList() } +
      synchronized(runtimes) { runtimes.mapNotNull { it.get()?.currentActivity } }
    // distinct scans an Activity listed both as tracked and as a runtime host only once.
    // Candidates here are not filtered by started state.
    val match = activityCandidates.distinct().firstNotNullOfOrNull { activity ->
      decorRoots.rootsIn(activity).firstOrNull { it.rootTag == rootTag }
    } ?: return null
    return launchInstanceOf(match.sourceURL, match.runtime)?.let { RootOwner(it, match.runtime) }
  }

  private fun registeredRuntimes(): List<ReactContext> = synchronized(runtimes) {
    runtimes.mapNotNull { it.get() }
  }

  /**
   * Tracks created and started Activities.
   */
  private val activityCallbacks = object : android.app.Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
      synchronized(activities) { activities.add(activity) }
    }

    override fun onActivityStarted(activity: Activity) {
      synchronized(activities) {
        activities.add(activity)
        startedActivities.add(activity)
      }
    }

    override fun onActivityDestroyed(activity: Activity) {
      synchronized(activities) {
        activities.remove(activity)
        startedActivities.remove(activity)
      }
    }

    override fun onActivityStopped(activity: Activity) {
      synchronized(activities) { startedActivities.remove(activity) }
    }

    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
  }

  /**
   * Finds the registered runtimes shown in an Activity through the root views their
   * `UIManager`s resolve.
   */
  private inner class UIManagerRuntimeRoots : DordaRenRuntimeRoots {
    /** Live root tags; rescanned when a new runtime joins. */
    private val liveRootTags = DordaRenLiveRootTags()

    /** Runtimes already scanned; a new one forces a rescan. */
    private val scannedRuntimes = WeakIdentitySet<ReactContext>()

    override fun runtimeOfRootTag(rootTag: Int): DordaRenRuntimeRoots.Runtime? =
      registeredRuntimes()
        .firstOrNull { runtime -> RootViews.rootViewOf(RootViews.uiManagersOf(runtime), rootTag) != null }
        ?.let { DordaRenRuntimeRoots.Runtime(runCatching { it.sourceURL }.getOrNull(), it) }

    /**
     * Registered runtimes with a live root view shown in [activity]. Candidate tags run up to
     * the root view tag generator's next tag.
     */
    override fun runtimesShownIn(activity: Activity): List<DordaRenRuntimeRoots.Runtime> {
      val runtimes = registeredRuntimes()
      if (runtimes.isEmpty()) return emptyList()
      // Without a readable tag ceiling no runtime is reported, so non-main instances then rely on
      // decor roots alone.
      val ceiling = RootViews.nextRootViewTag() ?: return emptyList()
      val uiManagers = runtimes.associateWith(RootViews::uiManagersOf)

      // map is used instead of any so every runtime gets added to scannedRuntimes; any would stop
      // at the first true and leave later runtimes unrecorded.
      val newlyScanned = runtimes.map { scannedRuntimes.add(it) } // never short-circuit
      if (newlyScanned.any { it }) liveRootTags.rescanAll() // a runtime (re)joined the graph

      // A tag is live if any registered runtime's UIManager resolves it.
      val live = liveRootTags.liveTags(ceiling) { tag ->
        uiManagers.values.any { RootViews.rootViewOf(it, tag) != null }
      }

      return runtimes.filter { runtime ->
        live.any { tag ->
          RootViews.rootViewOf(uiManagers.getValue(runtime), tag)?.let { isShownIn(it, activity) } == true
        }
      }.map { runtime ->
        DordaRenRuntimeRoots.Runtime(
          runCatching { runtime.sourceURL }.getOrNull(),
          runtime
        )
      }
    }

    private fun isShownIn(view: View, activity: Activity): Boolean {
      // Attached, shown and window-visible are all required; a detached or hidden root does not
      // count.
      if (!view.isAttachedToWindow || !view.isShown || view.windowVisibility != View.VISIBLE) {
        return false
      }
      // Identity comparison: the view's own Activity must be this Activity, and it must be
      // started.
      return RootViews.ownerActivity(view.context) === activity && isStarted(activity)
    }
  }

  /** Root-view primitives this class relies on. */
  internal object RootViews {
    /** Bound on how many context wrappers are unwrapped. */
    private const val MAX_CONTEXT_DEPTH = 16

    /**
     * The `UIManager` for each architecture (Fabric and legacy) that answers for [runtime];
     * either may be absent.
     */
    fun uiManagersOf(runtime: ReactContext): List<UIManager> = listOf(
      UIManagerType.FABRIC,
      UIManagerType.LEGACY
    )
      .mapNotNull { runCatching { UIManagerHelper.getUIManager(runtime, it) }.getOrNull() }
      .distinct()

    /** The first view any of [uiManagers] resolves for [rootTag], else null. */
    fun rootViewOf(uiManagers: List<UIManager>, rootTag: Int): View? =
      uiManagers.firstNotNullOfOrNull { runCatching { it.resolveView(rootTag) }.getOrNull() }

    /**
     * React Native's `ReactRootViewTagGenerator` counter, read by reflection under its known
     * field names without incrementing it. Null when it cannot be read.
     */
    fun nextRootViewTag(): Int? = runCatching {
      val generator = Class.forName("com.facebook.react.uimanager.ReactRootViewTagGenerator")
      val fieldNames = listOf("nextRootViewTag", "sNextRootViewTag")
      // The first field name that exists wins; if neither exists the result is null.
      val field = fieldNames.firstNotNullOfOrNull { name ->
        runCatching { generator.getDeclaredField(name) }.getOrNull()
      }
      field?.let {
        it.isAccessible = true
        // Static field, so no receiver. It is only read, leaving the counter unchanged.
        it.getInt(null)
      }
    }.getOrNull()

    /**
     * The Activity [context] belongs to, or null. A [ReactContext] answers with its current
     * Activity; at most [MAX_CONTEXT_DEPTH] wrappers are unwrapped.
     */
    fun ownerActivity(context: Context?): Activity? {
      var current: Context? = context
      // A wrapper chain deeper than MAX_CONTEXT_DEPTH ends in null rather than looping
      // indefinitely.
      repeat(MAX_CONTEXT_DEPTH) {
        // ReactContext is checked before ContextWrapper because a ReactContext is also a
        // ContextWrapper, and it must answer with its current Activity instead of being unwrapped.
        when (val here = current) {
          is Activity -> return here
          is ReactContext -> return here.currentActivity
          is ContextWrapper -> current = here.baseContext
          else -> return null
        }
      }
      return null
    }
  }
}
