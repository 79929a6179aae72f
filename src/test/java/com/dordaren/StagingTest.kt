/*
 * Tests downloading, adopting and committing bundles against a StubUpdateServer that serves a
 * temporary folder. A fresh server and options are made before each test and stopped after it.
 * Each case writes bundles.json and archives, then runs check and updateBundle through the
 * TestHost helpers. It then inspects the persisted state, through the shared registry or a new
 * DordaRenImpl standing for the next launch, along with the events the instance queued.
 */
package com.dordaren

import com.dordaren.stubs.StubUpdateServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(InternalDordaRenApi::class)
@RunWith(RobolectricTestRunner::class)
class StagingTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var server: StubUpdateServer
    private lateinit var options: DordaRenOptions

    @Before
    fun startServer() {
        server = StubUpdateServer(folder.root)
        options = DordaRenOptions(baseURL = server.baseURL)
    }

    @After
    fun stopServer() = server.close()

    /**
     * Reads, through the shared registry, the stored state that the named instance writes.
     */
    private fun impl(name: String) = DordaRenInstanceRegistry.shared.impl(hostApp(), name, options)

    /**
     * Lists BUNDLE_A and serves its archive, then checks and updates, so BUNDLE_A is staged before
     * the test body starts.
     */
    private fun instanceThatStagedA(name: String): DordaRenInstance {
        writeCatalog(folder.root, 1, bundle(BUNDLE_A))
        writeArchive(folder.root, BUNDLE_A)
        return DordaRenInstance(hostApp(), name, options).also { runBlocking { it.check()!!.updateBundle() } }
    }

    @Test
    fun stagedBundleIsLaunchedNextTime() {
        writeCatalog(folder.root, 1, bundle(BUNDLE_A))
        writeArchive(folder.root, BUNDLE_A)
        val instance = DordaRenInstance(hostApp(), "staged", options)
        val progress = mutableListOf<Double>()

        // The progress values reported during the update end at exactly 1.0.
        assertTrue(runBlocking { instance.check()!!.updateBundle { progress += it } })

        assertEquals(1.0, progress.last(), 0.0)
        // The current launch still reports no bundle file. The staged bundle takes effect only at
        // the next launch, which the new DordaRenImpl models.
        assertNull(instance.getJSBundleFile())
        val nextLaunch = DordaRenImpl(hostApp(), DordaRenInstanceEnvironment.named("staged", options))
        val bundleFile = nextLaunch.launchBundleFile!!
        // The text is exactly what writeArchive put in the zip, so this file is the unpacked
        // archive entry.
        assertEquals("// bundle $BUNDLE_A", bundleFile.readText())
        assertEquals(File(impl("staged").bundlesDir, BUNDLE_A), bundleFile.parentFile)
        assertEquals(BUNDLE_A, instance.events().named("onBundleDownloaded").single().getString("toBundleId"))
    }

    @Test
    fun aCheckAfterStagingIsAdoptedOnceThenNothingIsLeft() {
        val instance = instanceThatStagedA("adopt")

        // Checking again after staging returns a transition that adopts BUNDLE_A instead of
        // downloading it again.
        val adopt = instance.check()!!
        assertEquals("ADOPT_RELEASE", adopt.transitionKind)
        assertTrue(runBlocking { adopt.updateBundle() })

        // Once BUNDLE_A is adopted, a further check has nothing to do and returns null.
        assertNull(instance.check())
    }

    @Test
    fun builtinIsUsedWithoutADownload() {
        val instance = instanceThatStagedA("to-builtin")
        // Generation 2 disables BUNDLE_A. The server then lists it only among the rollback
        // releases, leaves no enabled release, and the BUILTIN fallback policy applies.
        writeCatalog(folder.root, 2, bundle(BUNDLE_A, enabled = false))
        // Deleting the archive proves that the move to builtin needs no download.
        File(folder.root, "$BUNDLE_A.zip").delete()

        val rollback = instance.check()!!
        assertEquals("USE_BUILTIN", rollback.transitionKind)
        assertEquals(DordaRenUpdateStatus.ROLLBACK, rollback.status)
        assertEquals("00000000-0000-0000-0000-000000000000", rollback.bundleId)
        assertTrue(runBlocking { rollback.updateBundle() })

        assertEquals("BUILTIN", impl("to-builtin").activeSelection!!.kind)
        assertTrue(instance.events().named("onBundleDownloaded").isEmpty())
    }

    @Test
    fun missingArchiveIsReportedWithItsStatus() {
        writeCatalog(folder.root, 1, bundle(BUNDLE_A))
        val instance = DordaRenInstance(hostApp(), "missing-archive", options)
        val update = instance.check()!!

        // The server still answers the artifact request with an archive URL, because BUNDLE_A is
        // listed, but fetching the archive itself returns 404.
        val error = assertThrows(DordaRenException::class.java) { runBlocking { update.updateBundle() } }

        assertEquals(404, error.failure!!.status)
        val reported = instance.events().named("onUpdateError").single()
        assertEquals(404, reported.getInt("status"))
        assertEquals("DOWNLOAD", reported.getString("stage"))
        assertEquals("ARTIFACT", reported.getString("resource"))
        assertNull(impl("missing-archive").activeSelection)
    }

    @Test
    fun receiptOfAReplacedCatalogIsRefused() {
        val impl = impl("stale-receipt")
        val receipt = PersistedSelection("RELEASE", BUNDLE_A, BUNDLE_A, "c", "s", 1, "h1", "production", "x")
        // A receipt at generation 1 and then one at generation 2 with a new hash are both
        // accepted.
        assertTrue(impl.acceptReleaseCatalog(receipt.guard))
        assertTrue(impl.acceptReleaseCatalog(receipt.copy(generation = 2, catalogHash = "h2").guard))

        // A different hash at the same generation 2 is refused. Committing the older generation-1
        // receipt then throws, so nothing becomes active.
        assertFalse(impl.acceptReleaseCatalog(receipt.copy(generation = 2, catalogHash = "h3").guard))
        assertThrows(StaleReleaseSelectionException::class.java) { impl.commitReleaseSelection(receipt) }
        assertNull(impl.activeSelection)
    }

    @Test
    fun resetChannelDropsTheSwitchAndItsEvents() {
        writeCatalog(folder.root, 1, bundle(BUNDLE_A, channel = "beta"))
        writeArchive(folder.root, BUNDLE_A)
        val instance = DordaRenInstance(hostApp(), "reset", options)
        // Checking against "beta" and updating switches the instance to that channel.
        runBlocking { instance.check("beta")!!.updateBundle() }
        assertEquals("beta", impl("reset").channel)

        // Reset returns true when there is a switch to undo. It restores "production", clears the
        // active selection and drops the queued check and download events.
        assertTrue(runBlocking { instance.resetChannel() })

        assertEquals("production", impl("reset").channel)
        assertNull(impl("reset").activeSelection)
        val names = instance.events().map { it.getString("name") }
        assertFalse("onUpdateCheck" in names || "onBundleDownloaded" in names)
        // A second reset has nothing left to undo and returns false.
        assertFalse(runBlocking { instance.resetChannel() })
    }
}
