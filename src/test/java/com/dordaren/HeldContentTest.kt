/*
 * Tests how content held for roots is credited to instances, and how recovery attributes a stack
 * or a bundle source to an instance. The held-content fixture runs on a fake clock and on an owner
 * map the tests fill in. It records each credit as a name and generation pair. expire advances
 * both the clock and the main looper by the hold time, so timed expiry runs within the test.
 */
package com.dordaren

import android.os.Looper
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HeldContentTest {
    private var now = 0L
    private val owners = mutableMapOf<Int, DordaRenRootOwner>()
    private val credits = mutableListOf<Pair<String, Long>>()
    /**
     * Credits are recorded rather than applied, so each test can assert exactly which instance got
     * which generation and how many times.
     */
    private val held = DordaRenHeldContent(DordaRenMainThread, { now }, { owners[it] }, { name, generation -> credits += name to generation })

    private fun owner(name: String, bound: Long? = null) =
        object : DordaRenRootOwner {
            override val instanceName = name

            // A bound owner puts its own generation under its name into the held map. An unbound
            // owner leaves the map as it is.
            override fun boundTo(generations: Map<String, Long>) = bound?.let { generations + (name to it) } ?: generations
        }

    private fun expire() {
        now += DordaRenHeldContent.HOLD_MS
        shadowOf(Looper.getMainLooper()).idleFor(DordaRenHeldContent.HOLD_MS, TimeUnit.MILLISECONDS)
    }

    @Test
    fun heldRootCreditsItsOwnersBoundGenerationOnceResolved() {
        held.hold(1, mapOf("main" to 1L, "extra" to 2L))
        // The root has no owner yet, so registering the runtime credits nothing.
        held.runtimeRegistered()
        assertTrue(credits.isEmpty())

        // The owner resolves to "extra" bound to 7, which replaces the held 2. The second
        // registration must not credit again.
        owners[1] = owner("extra", bound = 7L)
        held.runtimeRegistered()
        held.runtimeRegistered()

        assertEquals(listOf("extra" to 7L), credits)
    }

    @Test
    fun expiredHoldCreditsMainOnceEvenWhenHeldTwice() {
        held.hold(2, mapOf("main" to 5L))
        // Holding the same root twice keeps the first generation, 5.
        held.hold(2, mapOf("main" to 6L))

        expire()
        // Expiry credits main, and resolving the owner afterwards must not credit a second time.
        held.creditExpiredToMain()
        owners[2] = owner("main")
        held.resolveHeld()

        assertEquals(listOf("main" to 5L), credits)
    }

    @Test
    fun holdsBeyondTheCapEvictTheOldestToMain() {
        // One hold past the cap evicts only the oldest, root 0, and credits its generation 0 to
        // main.
        repeat(1_025) { held.hold(it, mapOf("main" to it.toLong())) }

        assertEquals(listOf("main" to 0L), credits)
    }

    @Test
    fun stackWithSourcesOfSeveralInstancesIsAmbiguous() {
        // Sources under /extra/ belong to extra, and all others belong to main.
        val resolve = { source: String -> if ("/extra/" in source) "extra" else "main" }
        val extra = "at f (file:///data/dordaren/extra/bundles/b/index.android.bundle:3:9)"

        assertEquals("extra", DordaRenRecoveryAttribution.instanceOfStack(listOf(extra, extra), resolve))
        // A stack mixing sources of two instances has no single owner, and neither does a stack
        // with no source line.
        assertNull(DordaRenRecoveryAttribution.instanceOfStack(listOf(extra, "at g (assets://index.android.bundle:1:1)"), resolve))
        assertNull(DordaRenRecoveryAttribution.instanceOfStack(listOf("at native code"), resolve))
        // A stack that points only at main gives no named instance.
        assertNull(DordaRenRecoveryAttribution.namedInstanceOfStack(listOf("at g (assets://index.android.bundle:1:1)"), resolve))
    }

    @Test
    fun instanceFromAnEarlierLaunchIsMarkedUnlessItsRuntimeRunsThisOne() {
        var runtimeAnswer: Boolean? = null
        val attribution =
            DordaRenRecoveryAttribution(
                resolveName = { _, _ -> "extra" },
                runsCurrentLaunch = { _, _ -> false },
                runtimeRunsCurrentLaunch = { _, _ -> runtimeAnswer },
            )
        attribution.track(hostApp())

        // The instance does not run the current launch and its runtime gives no answer, so the
        // name is marked as from an earlier launch.
        assertEquals("extra@earlier-launch", attribution.launchInstanceOf("file:///b.bundle"))
        runtimeAnswer = true
        // Once the runtime says it runs this launch, the plain name comes back.
        assertEquals("extra", attribution.launchInstanceOf("file:///b.bundle"))
        assertNull(attribution.launchInstanceOf(null))
    }

    @Test
    fun mainOwnsViewsOfNoResolvedInstance() {
        // Views with no resolved instance belong to main only, and an earlier-launch mark never
        // matches a plain name.
        assertTrue(DordaRenRecoveryAttribution.owns("main", null))
        assertTrue(DordaRenRecoveryAttribution.owns("main", "main"))
        assertFalse(DordaRenRecoveryAttribution.owns("extra", null))
        assertFalse(DordaRenRecoveryAttribution.owns("extra", "extra@earlier-launch"))
    }
}
