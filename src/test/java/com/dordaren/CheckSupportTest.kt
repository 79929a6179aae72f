/*
 * Exercises the update check's helper pieces one at a time under Robolectric. The pieces are the
 * event queue, the stored recovery config, header merging, URI encoding, progress reporting, live
 * root tag scanning and opening storage. Each test feeds small hand-made inputs and asserts one
 * rule.
 */
package com.dordaren

import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CheckSupportTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun eventQueueKeepsTheNewestPerNameAndHandsOutOnlyTheCurrentBuild() {
        val storage = mutableMapOf<String, String?>()
        var build = "1"
        val queue = NativeUpdateEventQueue(storage::get, { key, value -> storage[key] = value }, { build })
        // Two more events than the cap go in under one name, so the two oldest (n 0 and 1) are
        // dropped and the first one kept has n 2.
        repeat(NativeUpdateEventQueue.MAX_EVENTS_PER_NAME + 2) { queue.add("onHttpResponse", JSONObject().put("n", it)) }
        // An event stamped with an older build is not handed out with the current build's events.
        queue.add("onUpdateCheck", JSONObject(), eventBuild = "0")

        val events = JSONArray(queue.take())

        assertEquals(NativeUpdateEventQueue.MAX_EVENTS_PER_NAME, events.length())
        assertEquals(2, events.getJSONObject(0).getJSONObject("payload").getInt("n"))
        // take empties the queue, so a second call gives null.
        assertNull(queue.take())
        // An event added under build "1" is not handed out once the build reads "2".
        queue.add("onUpdateCheck", JSONObject())
        build = "2"
        assertNull(queue.take())
    }

    @Test
    fun recoveryConfigReadsBackOnlyWhatIsValid() {
        val request = NativeCheckRequest("https://u.example", DordaRenUpdateStrategy.FINGERPRINT, mapOf("X-Key" to "k"), requestTimeoutMillis = 900)
        // After a round trip through the stored JSON, header names come back lowercased.
        val parsed = RecoveryCheckConfig.parse(RecoveryCheckConfig.of(request).toJson())!!
        assertEquals(mapOf("x-key" to "k"), parsed.requestHeaders)
        assertEquals(900L, parsed.requestTimeoutMillis)
        assertEquals(DordaRenUpdateStrategy.FINGERPRINT, parsed.updateStrategy)

        // A minimal valid config that the cases below splice extra fields into.
        val valid = """"version":1,"baseURL":"https://u.example","updateStrategy":"appVersion""""
        // Without requestTimeoutMs the default of 5000 applies, and a fractional value is
        // truncated, so 1500.9 gives 1500.
        assertEquals(5_000L, RecoveryCheckConfig.parse("{$valid}")!!.requestTimeoutMillis)
        assertEquals(1_500L, RecoveryCheckConfig.parse("{$valid,\"requestTimeoutMs\":1500.9}")!!.requestTimeoutMillis)
        // Each of these is rejected: another version, a non-http scheme, a zero timeout, and a
        // header value that is not a string.
        for (invalid in listOf(
            valid.replace("1,", "2,"),
            valid.replace("https", "ftp"),
            "$valid,\"requestTimeoutMs\":0",
            "$valid,\"requestHeaders\":{\"a\":1}",
        )) {
            assertNull(invalid, RecoveryCheckConfig.parse("{$invalid}"))
        }
    }

    @Test
    fun checkHeadersOverrideInstanceHeadersWhateverTheirCase() {
        val request =
            NativeCheckRequest(
                DordaRenOptions("https://u.example", mapOf("Authorization" to "a", "X-App" to "x"), requestTimeoutMillis = 700),
                DordaRenCheckOptions(DordaRenUpdateStrategy.APP_VERSION, mapOf("authorization" to "b")),
            )

        // Header names match regardless of case, and the check's own entry wins, so
        // "authorization" replaces "Authorization" while "X-App" stays.
        assertEquals(mapOf("X-App" to "x", "authorization" to "b"), request.requestHeaders)
        assertEquals(700L, request.requestTimeoutMillis)
    }

    @Test
    fun uriComponentsAreEncodedAsJavaScriptDoes() {
        // As in JavaScript's encodeURIComponent, the characters !'()*-._~ stay as they are, a
        // space becomes %20, and é becomes its two UTF-8 bytes.
        assertEquals("beta%20%2F%C3%A9!'()*-._~", encodeURIComponent("beta /é!'()*-._~"))
        // A base URL without a host is refused.
        assertThrows(IllegalArgumentException::class.java) { requireValidBaseURL("https://") }
    }

    @Test
    fun progressDropsRegressionsAndTinyStepsButNotTheEnd() {
        val fanout = ProgressFanout()
        val seen = mutableListOf<Double>()
        // A throwing listener must not stop the next listener from getting reports.
        fanout.add { throw IllegalStateException("listener failed") }
        fanout.add { seen += it }

        // 0.4 goes backwards, 0.505 is too small a step after 0.5, and NaN and 2.0 are dropped
        // too. 0.995 passes, and 1.0 passes as the end.
        listOf(0.0, 0.5, 0.4, 0.505, 0.995, 1.0, Double.NaN, 2.0).forEach(fanout::report)

        assertEquals(listOf(0.0, 0.5, 0.995, 1.0), seen)
    }

    @Test
    fun liveRootTagsAreScannedOnceUntilARescan() {
        val tags = DordaRenLiveRootTags()
        val scanned = mutableListOf<Int>()

        // Tags 1, 11 and 21 under the bound 30 are scanned, and only 11 is live.
        assertEquals(listOf(11), tags.liveTags(30) { scanned += it; it == 11 })
        // Raising the bound to 40 scans only the new tag 31, and 11 stays live without being asked
        // again.
        assertEquals(listOf(11, 31), tags.liveTags(40) { scanned += it; it == 31 })
        tags.rescanAll()
        // rescanAll forgets earlier answers, so tags 1 and 11 are asked again, and neither is live
        // this time.
        assertEquals(emptyList<Int>(), tags.liveTags(12) { scanned += it; false })
        assertEquals(listOf(1, 11, 21, 31, 1, 11), scanned)
    }

    @Test
    fun storageThatCannotBeOpenedIsALocalStorageError() {
        // The parent folder does not exist, so opening fails with LocalStorageException.
        assertThrows(LocalStorageException::class.java) { LocalStorageOutputStream.open(File(folder.root, "missing/file")) }
    }
}
