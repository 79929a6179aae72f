/*
 * Tests how a launch is credited or undone, and how stacks, URLs, roots and views are traced back
 * to a named instance. Each case builds DordaRenImpl objects one after another to stand for
 * successive launches of one instance. Each object reads the state an earlier one wrote. Runtimes
 * and root views are built by hand and announced to DordaRenRecoveryManager, because no React host
 * runs here. Each test uses its own instance name, since the registry, recovery manager and
 * attribution are all reached as shared objects.
 */
package com.dordaren

import android.app.Activity
import com.dordaren.stubs.StandInReactContext
import com.dordaren.stubs.StandInReactRootView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@OptIn(InternalDordaRenApi::class)
@RunWith(RobolectricTestRunner::class)
class RecoveryTest {
    private val options = DordaRenOptions(baseURL = "http://127.0.0.1:9")

    private fun selection(bundleId: String) = PersistedSelection("RELEASE", bundleId, bundleId, "c", "s", 1, "h", "production", "x")

    /** An earlier launch staged [bundleId] (with its files) as the active selection of [name]. */
    private fun staged(name: String, bundleId: String): File {
        // Setting activeSelection through a separate DordaRenImpl mimics an earlier launch. The
        // file goes under bundlesDir/<id>/index.android.bundle, where a later launch of the same
        // name finds it.
        val earlier = DordaRenImpl(hostApp(), DordaRenInstanceEnvironment.named(name, options))
        earlier.activeSelection = selection(bundleId)
        return File(earlier.bundlesDir, "$bundleId/index.android.bundle").apply {
            parentFile!!.mkdirs()
            writeText("// $bundleId")
        }
    }

    @Test
    fun launchThatNeverShowedContentIsUndoneNextTime() {
        val app = hostApp()
        val main = { DordaRenImpl(app, DordaRenInstanceEnvironment.main) }
        main().apply {
            stableSelection = selection(BUNDLE_A)
            activeSelection = selection(BUNDLE_B)
        }
        // This second object is the launch that runs BUNDLE_B and never reports content.
        assertEquals(BUNDLE_B, main().launchedSelection!!.bundleId)

        // The third object finds that launch unconfirmed. It records BUNDLE_B in crash history,
        // falls back to the stable BUNDLE_A for both the launched and active selection, and sets
        // the pending flag that PostCrashCheckTest waits on.
        val next = main()

        assertEquals(listOf(BUNDLE_B), next.crashHistory)
        assertEquals(BUNDLE_A, next.launchedSelection!!.bundleId)
        assertEquals(BUNDLE_A, next.activeSelection!!.bundleId)
        assertEquals("1", next.getItem(PostCrashUpdateCheck.PENDING_KEY))
    }

    @Test
    fun contentShownCreditsTheLaunch() {
        val bundleFile = staged("credited", BUNDLE_B)
        val app = hostApp()
        val instance = DordaRenInstance(app, "credited", options)
        // The instance picks up the staged file, so this launch runs BUNDLE_B.
        assertEquals(bundleFile.path, instance.getJSBundleFile())
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The source URL is the file URL of the staged bundle, which ties this runtime to the
        // instance's launch.
        val runtime = StandInReactContext(app, "file://" + bundleFile.path, activity)
        activity.setContentView(StandInReactRootView(activity, 11, runtime))

        // Registering the runtime and then reporting content for root tag 11 credits the launch.
        // BUNDLE_B becomes stable, and a later construction finds no crash to record.
        DordaRenRecoveryManager.runtimeRegistered(runtime)
        DordaRenRecoveryManager.contentAppeared(11)

        val impl = DordaRenInstanceRegistry.shared.impl(app, "credited", options)
        assertEquals(BUNDLE_B, impl.stableSelection!!.bundleId)
        assertEquals(emptyList<String>(), DordaRenImpl(app, DordaRenInstanceEnvironment.named("credited", options)).crashHistory)
    }

    @Test
    fun attributionNamesTheInstanceOfAStackAURLARootAndAView() {
        val bundleFile = staged("attributed", BUNDLE_A)
        val app = hostApp()
        DordaRenInstance(app, "attributed", options)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val url = "file://" + bundleFile.path
        val runtime = StandInReactContext(app, url, activity)
        activity.setContentView(StandInReactRootView(activity, 21, runtime))
        DordaRenRecoveryManager.runtimeRegistered(runtime)
        val attribution = DordaRenRecoveryAttribution.shared

        // A stack frame that names the bundle URL with a line and column is enough to find the
        // instance. The first form also accepts a leading "Error" line.
        assertEquals("attributed", attribution.instanceOfStack(listOf("Error\n    at render ($url:12:34)")))
        assertEquals("attributed", attribution.namedInstanceOfStack(listOf("at render ($url:12:34)")))
        assertEquals("attributed", attribution.launchInstanceOf(url, runtime))
        assertEquals("attributed", attribution.rootOf(21)!!.instanceName)
        assertTrue(attribution.showsViewOf(activity, "attributed"))
        assertTrue(activity in attribution.startedActivities())
        // A frame from a URL that no registered runtime uses gives null.
        assertNull(attribution.namedInstanceOfStack(listOf("at main (assets://index.android.bundle:1:2)")))
    }
}
