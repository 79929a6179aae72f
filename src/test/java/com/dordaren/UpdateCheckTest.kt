/*
 * Tests the update check against StubUpdateServer, or against a MockWebServer for the server-error
 * case. It covers what the check returns, what it throws, and which events it queues for each
 * outcome. Every test gets a fresh server and its own instance name.
 */
package com.dordaren

import com.dordaren.stubs.StubUpdateServer
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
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

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var server: StubUpdateServer

    @Before
    fun startServer() {
        server = StubUpdateServer(folder.root)
    }

    @After
    fun stopServer() = server.close()

    private fun instance(name: String) = DordaRenInstance(hostApp(), name, DordaRenOptions(baseURL = server.baseURL))

    @Test
    fun checkFindsTheReleaseAndQueuesItsEvents() {
        writeCatalog(folder.root, 1, bundle(BUNDLE_A, shouldForceUpdate = true))
        val main = instance("main")

        // The catalog holds only BUNDLE_A, so it is the update, and its force flag comes through.
        val update = main.check()!!

        assertEquals(BUNDLE_A, update.id)
        assertEquals(DordaRenUpdateStatus.UPDATE, update.status)
        assertTrue(update.shouldForceUpdate)
        val events = main.events()
        // Both the catalog response and the check result are queued as events.
        assertEquals(200, events.named("onHttpResponse").single().getInt("status"))
        val check = events.named("onUpdateCheck").single()
        assertEquals("UPDATE_AVAILABLE", check.getString("status"))
        assertEquals(BUNDLE_A, check.getString("toBundleId"))
    }

    @Test
    fun invalidBaseUrlIsReportedThenThrown() {
        val instance = DordaRenInstance(hostApp(), "invalid-url", DordaRenOptions(baseURL = "ftp://updates.invalid"))

        // An ftp base URL is rejected with IllegalArgumentException. The error event is queued
        // before the throw and is the only event.
        assertThrows(IllegalArgumentException::class.java) { instance.check() }

        assertEquals(listOf("onUpdateError"), instance.events().map { it.getString("name") })
    }

    @Test
    fun noCatalogGivesNullAndAnUnchangedEvent() {
        // The bundle exists only in "beta", so the server answers the production catalog request
        // with 404.
        writeCatalog(folder.root, 1, bundle(BUNDLE_A, channel = "beta"))
        val instance = instance("no-catalog")

        // That 404 is taken as no update: the check returns null and queues UNCHANGED instead of
        // throwing.
        assertNull(instance.check())

        assertEquals("UNCHANGED", instance.events().named("onUpdateCheck").single().getString("status"))
    }

    @Test
    fun serverErrorIsReportedWithItsStatus() {
        MockWebServer().use { failing ->
            failing.enqueue(MockResponse().setResponseCode(500))
            val instance = DordaRenInstance(hostApp(), "server-error", DordaRenOptions(baseURL = failing.url("/").toString()))

            // Unlike the 404 above, a 500 throws, and the queued event names the HTTP reason and
            // the catalog resource.
            assertThrows(UpdateHttpException::class.java) { instance.check() }

            val error = instance.events().named("onUpdateError").single()
            assertEquals(500, error.getInt("status"))
            assertEquals("HTTP", error.getString("reason"))
            assertEquals("CATALOG", error.getString("resource"))
        }
    }

    @Test
    fun olderCatalogGenerationIsRefused() {
        writeCatalog(folder.root, 2, bundle(BUNDLE_A))
        val instance = instance("older-generation")
        instance.check()
        // The catalog now drops back to generation 1 after generation 2 was already seen.
        writeCatalog(folder.root, 1, bundle(BUNDLE_B))

        assertThrows(InvalidUpdateResponseException::class.java) { instance.check() }

        assertEquals("INVALID_RESPONSE", instance.events().named("onUpdateError").single().getString("reason"))
    }

    @Test
    fun anotherChannelIsRefusedAfterASwitch() {
        writeCatalog(folder.root, 1, bundle(BUNDLE_A, channel = "beta"))
        writeArchive(folder.root, BUNDLE_A)
        val instance = instance("switched")
        assertTrue(kotlinx.coroutines.runBlocking { instance.check("beta")!!.updateBundle() })

        // Once the instance has switched to "beta", asking for "gamma" throws an
        // IllegalStateException that names the current channel, and no error event is queued for
        // it.
        val error = assertThrows(IllegalStateException::class.java) { instance.check("gamma") }

        assertTrue(error.message!!.contains("already switched to \"beta\""))
        assertFalse(instance.events().named("onUpdateError").isNotEmpty())
    }
}
