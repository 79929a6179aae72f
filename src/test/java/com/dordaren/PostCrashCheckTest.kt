/*
 * Checks that a launch recorded as crashed is followed by an update check, and that this check
 * waits until a root view is on screen. The test records a recovery request, stages BUNDLE_B as
 * active, and builds fresh objects for the following launches. It then idles the main looper so
 * the background check can run. Only BUNDLE_A has an archive, so the check must pass over the
 * crashed BUNDLE_B even though the server lists BUNDLE_B first.
 */
package com.dordaren

import android.app.Activity
import android.os.Looper
import java.time.Duration
import com.dordaren.stubs.StandInReactRootView
import com.dordaren.stubs.StubUpdateServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(InternalDordaRenApi::class)
@RunWith(RobolectricTestRunner::class)
class PostCrashCheckTest {
    @get:Rule
    val folder = TemporaryFolder()

    /** Lets the main looper's time pass while the check's background thread works. */
    private fun idleUntil(
        attempts: Int = 200,
        done: () -> Boolean = { false },
    ) {
        // Each round moves looper time 100 ms ahead and then sleeps 25 ms of real time, so 200
        // rounds give at most 20 s of looper time. Running out of rounds raises nothing; a
        // condition that never holds shows up as the caller's next assertion failing.
        repeat(attempts) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            Thread.sleep(25)
        }
    }

    @Test
    fun crashedLaunchIsFollowedByACheckOnceTheUiShows() {
        StubUpdateServer(folder.root).use { server ->
            writeCatalog(folder.root, 1, bundle(BUNDLE_B), bundle(BUNDLE_A))
            writeArchive(folder.root, BUNDLE_A)
            val app = hostApp()
            val options = DordaRenOptions(baseURL = server.baseURL)
            DordaRenImpl(app, DordaRenInstanceEnvironment.main).apply {
                recordRecoveryRequest(NativeCheckRequest(server.baseURL, DordaRenUpdateStrategy.APP_VERSION))
                activeSelection = PersistedSelection("RELEASE", BUNDLE_B, BUNDLE_B, "c", "s", 1, "h", "production", "x")
            }
            // These constructions and the instance below stand for successive launches. There is
            // no stable selection to fall back to, so after them the test expects BUNDLE_B undone,
            // nothing active and the pending flag set to "1".
            DordaRenImpl(app, DordaRenInstanceEnvironment.main)

            DordaRenInstance(app, "main", options)
            val main = DordaRenInstanceRegistry.shared.impl(app, "main", options)
            // With no stop condition, 20 rounds give 2 s of looper time with no UI shown, and the
            // flag staying set shows the check has not run yet.
            idleUntil(attempts = 20)
            assertEquals("1", main.getItem(PostCrashUpdateCheck.PENDING_KEY))
            assertNull(main.activeSelection)

            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            // The root view carries no runtime. Showing it is what the test expects to start the
            // pending check, which clears the flag when it is done.
            activity.setContentView(StandInReactRootView(activity, 1, null))
            idleUntil { main.getItem(PostCrashUpdateCheck.PENDING_KEY) == null }

            // BUNDLE_B sorts first in the catalog but is in crash history, so the check selects
            // BUNDLE_A.
            assertEquals(BUNDLE_A, main.activeSelection!!.bundleId)
        }
    }
}
