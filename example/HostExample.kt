/*
 * One short example that plays the React Native host under Robolectric: it starts the stand-in
 * update server, makes the "main" instance, checks, stages, shows a root and asks the recovery
 * attribution about it. Run it with the README's example command; the test run leaves it out.
 */
package com.dordaren.example

import android.app.Activity
import com.dordaren.DordaRenCheckOptions
import com.dordaren.DordaRenInstance
import com.dordaren.DordaRenOptions
import com.dordaren.DordaRenRecoveryAttribution
import com.dordaren.DordaRenRecoveryManager
import com.dordaren.DordaRenUpdateStrategy
import com.dordaren.stubs.StandInReactContext
import com.dordaren.stubs.StandInReactRootView
import com.dordaren.stubs.StubUpdateServer
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        // The same id names the archive, the catalog entry and the folder the bundle is unpacked
        // into.
        val bundleId = "0190a000-0000-7000-8000-000000000001"
        val folder = Files.createTempDirectory("dordaren-example").toFile()
        // The archive holds index.android.bundle at its root, which unzip requires.
        ZipOutputStream(folder.resolve("$bundleId.zip").outputStream()).use {
            it.putNextEntry(ZipEntry("index.android.bundle"))
            it.write("console.log('hello from $bundleId')".toByteArray())
        }
        // A catalog written next to the archive: generation 1 and one enabled production bundle
        // for any app version.
        folder.resolve("bundles.json").writeText(
            """{"generation": 1, "bundles": [{"id": "$bundleId", "channel": "production", "targetAppVersion": "*",
              "enabled": true, "shouldForceUpdate": false, "message": "first release", "rolloutCohortCount": 1000}]}""",
        )

        StubUpdateServer(folder).use { server ->
            val app = RuntimeEnvironment.getApplication()
            // Gives the package version 1.0.0, which DordaRenImpl.appVersion reads.
            shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.0.0"
            // Building main runs its launch; with no stored selection yet, getJSBundleFile prints
            // null.
            val main = DordaRenInstance(app, "main", DordaRenOptions(baseURL = server.baseURL))
            println("getJSBundleFile() = ${main.getJSBundleFile()}")

            val update = runBlocking { main.checkForUpdate(DordaRenCheckOptions(DordaRenUpdateStrategy.APP_VERSION)) }
            println("checkForUpdate() = $update")
            // When no update applies, update is null and so is staged; progress prints with two
            // decimals.
            val staged = runBlocking { update?.updateBundle { println("  progress ${"%.2f".format(it)}") } }
            println("updateBundle() = $staged")
            println("takeEvents() = ${main.takeEvents()}")

            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            // An asset source URL, which runsCurrentLaunch matches to a builtin launch.
            val runtime = StandInReactContext(app, "assets://index.android.bundle", activity)
            activity.setContentView(StandInReactRootView(activity, 1, runtime))
            // Registration binds the runtime to main's launch generation before root tag 1 reports
            // content.
            DordaRenRecoveryManager.runtimeRegistered(runtime)
            DordaRenRecoveryManager.contentAppeared(1)
            val attribution = DordaRenRecoveryAttribution.shared
            println("rootOf(1) = ${attribution.rootOf(1)?.instanceName}")
            // Where updateBundle places the staged bundle file under the app's filesDir.
            val stagedFile = app.filesDir.resolve("dordaren/main/bundles/$bundleId/index.android.bundle")
            println("instanceOfStack(staged bundle) = ${attribution.instanceOfStack(listOf("at render (file://$stagedFile:1:10)"))}")

            // Prints false unless the committed selection switched away from the default channel.
            println("resetChannel() = ${runBlocking { main.resetChannel() }}")
        }
        // Removed only after the server has been closed.
        folder.deleteRecursively()
    }
}
