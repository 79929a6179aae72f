/*
 * Tests ReleaseSelector's decisions directly, with no server or storage. It covers which release a
 * cohort gets, when a choice counts as a rollback, the builtin fallback, whether one selection may
 * replace another, and how cohorts and app versions are normalized. The helpers fill catalogs and
 * inputs with fixed values, so each test varies only the field it checks. The cases expect the
 * first listed release that admits the cohort and has not crashed to be chosen.
 */
package com.dordaren

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReleaseSelectorTest {
    /**
     * The default rollout count of 1000 admits the default cohort "500" used by select.
     */
    private fun release(
        id: String,
        rolloutCohortCount: Int = 1000,
        targetCohorts: List<String> = emptyList(),
        shouldForceUpdate: Boolean = false,
    ) = ReleaseCatalogDescriptor(id, "RELEASE", id, rolloutCohortCount, targetCohorts, shouldForceUpdate, null)

    /**
     * The positional values match, in order, the JSON fields StubUpdateServer writes for a
     * catalog.
     */
    private fun catalog(
        releases: List<ReleaseCatalogDescriptor>,
        rollbackReleases: List<ReleaseCatalogDescriptor> = emptyList(),
        fallbackPolicy: String = "BUILTIN",
    ) = ReleaseCatalog(1, "c", "app-version/android/production", 1, "h", fallbackPolicy, releases, rollbackReleases)

    private fun select(
        catalog: ReleaseCatalog,
        cohort: String = "500",
        anchor: String = NIL,
        running: String? = null,
        crashHistory: List<String> = emptyList(),
    ) = ReleaseSelector.selectDesiredRelease(
        catalog,
        ReleaseSelectionInput(NIL, anchor, null, RunningReleaseId.Explicit(running), NIL, cohort, crashHistory),
    )

    @Test
    fun cohortIsAdmittedByTargetCohortsOrRolloutCount() {
        // BUNDLE_B admits cohort "QA" by name and numeric cohorts up to 10 by count, while
        // BUNDLE_A admits every cohort at 1000.
        val partial = catalog(listOf(release(BUNDLE_B, rolloutCohortCount = 10, targetCohorts = listOf("QA")), release(BUNDLE_A)))

        // "qa" matches the target "QA" despite the case difference, and "10" is within a count of
        // 10. "11" is one past the count and "beta-testers" is neither listed nor numeric, so both
        // fall through to BUNDLE_A.
        assertEquals(BUNDLE_B, select(partial, cohort = "qa")!!.bundleId)
        assertEquals(BUNDLE_B, select(partial, cohort = "10")!!.bundleId)
        assertEquals(BUNDLE_A, select(partial, cohort = "11")!!.bundleId)
        assertEquals(BUNDLE_A, select(partial, cohort = "beta-testers")!!.bundleId)
    }

    @Test
    fun crashedBundleIsSkipped() {
        // BUNDLE_B comes first and would be admitted, but it is in crash history.
        val selected = select(catalog(listOf(release(BUNDLE_B), release(BUNDLE_A))), crashHistory = listOf(BUNDLE_B))

        assertEquals(BUNDLE_A, selected!!.bundleId)
    }

    @Test
    fun olderBundleOrRolledBackRunningReleaseIsARollback() {
        // With the anchor at BUNDLE_B, choosing BUNDLE_A, which sorts before it, counts as a
        // rollback; the reverse counts as an update.
        assertEquals(DesiredReleaseStatus.ROLLBACK, select(catalog(listOf(release(BUNDLE_A))), anchor = BUNDLE_B)!!.status)
        assertEquals(DesiredReleaseStatus.UPDATE, select(catalog(listOf(release(BUNDLE_B))), anchor = BUNDLE_A)!!.status)

        // The running BUNDLE_B appears only among the rollback releases. Selecting BUNDLE_A is
        // therefore a rollback, and it carries the force flag that only BUNDLE_B's entry sets.
        val forced = select(catalog(listOf(release(BUNDLE_A)), listOf(release(BUNDLE_B, shouldForceUpdate = true))), anchor = BUNDLE_A, running = BUNDLE_B)!!
        assertEquals(DesiredReleaseStatus.ROLLBACK, forced.status)
        assertTrue(forced.shouldForceUpdate)
    }

    @Test
    fun noReleaseFallsBackToBuiltinOnlyUnderTheBuiltinPolicy() {
        // A catalog with no releases under the BUILTIN policy yields a builtin selection with no
        // release id.
        val builtin = select(catalog(emptyList()))!!
        assertEquals(SelectionKind.BUILTIN, builtin.kind)
        assertEquals(NIL, builtin.bundleId)
        assertNull(builtin.releaseId)

        assertNull(select(catalog(emptyList(), fallbackPolicy = "NONE")))
    }

    @Test
    fun transitionsAreAuthorizedOnlyWithinTheirScopeAndGeneration() {
        val current = PersistedSelection("RELEASE", "r1", BUNDLE_A, "c", "s", 2, "h", "production", "x")
        val authorize = { next: PersistedSelection, explicit: Boolean -> ReleaseSelector.authorizeReleaseTransition(current, next, explicit) }

        // The current selection is at generation 2, so generation 3 passes and generation 1 is
        // stale. A different scope passes only when the transition is explicit, and a builtin
        // target is refused even then.
        assertEquals(ReleaseTransitionReason.AUTHORIZED, authorize(current.copy(generation = 3), false))
        assertEquals(ReleaseTransitionReason.STALE_GENERATION, authorize(current.copy(generation = 1), false))
        assertEquals(ReleaseTransitionReason.UNSOLICITED_SCOPE, authorize(current.copy(scopeKey = "other"), false))
        assertEquals(ReleaseTransitionReason.AUTHORIZED, authorize(current.copy(scopeKey = "other"), true))
        assertEquals(ReleaseTransitionReason.EMPTY_TARGET_SCOPE, authorize(current.copy(kind = "BUILTIN"), true))
    }

    @Test
    fun cohortsAndAppVersionsAreNormalized() {
        // The surrounding non-breaking space and newline are trimmed, and the letters are lowered.
        assertEquals("qa-team", ReleaseSelector.normalizeCohortValue("\u00a0QA-Team\n"))
        assertTrue(ReleaseSelector.isCustomCohort("qa-team"))
        // Digit-only values are not custom cohorts, since the cohort test counts them against
        // rollout counts, and values with doubled hyphens are not either.
        assertFalse(ReleaseSelector.isCustomCohort("1234"))
        assertFalse(ReleaseSelector.isCustomCohort("qa--team"))
        // The leading zero is dropped and the missing patch part becomes 0. Four parts, or a
        // pre-release suffix, give null.
        assertEquals("1.2.0", ReleaseCatalogs.canonicalizeAppVersion(" 01.2 "))
        assertNull(ReleaseCatalogs.canonicalizeAppVersion("1.2.3.4"))
        assertNull(ReleaseCatalogs.canonicalizeAppVersion("1.2-beta"))
    }

    private companion object {
        const val NIL = "00000000-0000-0000-0000-000000000000"
    }
}
