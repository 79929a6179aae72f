/*
 * Checks how instances are created and kept apart. main is built once from the options it claims
 * and refuses different ones. Named instances get their own channel, fingerprint, storage, checker
 * and bundle folder. The install id is stored outside backup and decides the cohort. Later tests
 * cover the restart process, conflicts between DordaRenConfig values and claimed options, and the
 * warnings DordaRenConfig logs. Each test first clears the recorded config values so earlier tests
 * do not leak into these checks.
 */
package com.dordaren

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowLog

@OptIn(InternalDordaRenApi::class)
@RunWith(RobolectricTestRunner::class)
class InstancesTest {
    private val baseURL = "http://127.0.0.1:9"

    /** "main" is made once a sandbox, so every test that makes it claims the same options. */
    private val mainOptions = DordaRenOptions(baseURL, channel = "beta", fingerprintHash = "fp", publicKey = "secret")

    @Before
    fun clearConfig() {
        // These values live on DordaRenConfig and are shared across tests, so each test starts
        // without them.
        DordaRenConfig.recordedChannel = null
        DordaRenConfig.recordedFingerprintHash = null
        DordaRenConfig.recordedPublicKey = null
    }

    @Test
    fun mainIsBuiltFromItsClaimedOptions() {
        val app = hostApp()
        DordaRenInstance(app, "main", mainOptions)

        // Asking the registry with fewer options still gives the main built from the claimed ones,
        // including fingerprint "fp".
        val main = DordaRenInstanceRegistry.shared.impl(app, "main", DordaRenOptions(baseURL, channel = "beta"))
        assertEquals("beta", main.defaultChannel)
        assertEquals("fp", main.fingerprintHash)
        assertEquals("beta", MainInstanceConfiguration.shared.createdWith!!.channel)
        // A later claim with another channel conflicts with the channel main was created with.
        assertThrows(IllegalArgumentException::class.java) {
            DordaRenInstance(app, "main", DordaRenOptions(baseURL, channel = "gamma"))
        }
    }

    @Test
    fun namedInstanceHasItsOwnEnvironmentStorageAndChecker() {
        val app = hostApp()
        val options = DordaRenOptions(baseURL, channel = "staging", fingerprintHash = "fp-extra")
        DordaRenInstance(app, "extra", options)
        val extra = DordaRenInstanceRegistry.shared.impl(app, "extra", options)
        val other = DordaRenInstanceRegistry.shared.impl(app, "other", DordaRenOptions(baseURL))

        assertEquals("staging", extra.defaultChannel)
        assertEquals("fp-extra", extra.fingerprintHash)
        // An instance created without a channel gets "production".
        assertEquals("production", other.defaultChannel)
        extra.setItem("key", "extra")
        // Storage is per instance, so a key set in extra is not visible in other.
        assertNull(other.getItem("key"))
        // Each instance name gets its own checker.
        assertNotSame(NativeUpdateCheck.checker(app, "extra") { extra }, NativeUpdateCheck.checker(app, "other") { other })

        val registry = DordaRenInstanceRegistry.shared
        // A bundle under extra's bundlesDir resolves to extra. Assets, and a path under the same
        // dordaren/extra folder but outside bundlesDir, resolve to main.
        assertEquals("extra", registry.resolveName(app, "file://" + File(extra.bundlesDir, "b1/index.android.bundle").path))
        assertEquals("main", registry.resolveName(app, "assets://index.android.bundle"))
        assertEquals("main", registry.resolveName(app, File(app.filesDir, "dordaren/extra/other/x.bundle").path))
    }

    @Test
    fun isolationKeyKeepsMainStorageApart() {
        val app = hostApp()
        val plain = DordaRenImpl(app, DordaRenInstanceEnvironment.main(MainImplValues("production", null, null, null)))
        // Differs from plain only by "tenant" as its last value, which is enough to give it
        // separate storage.
        val isolated = DordaRenImpl(app, DordaRenInstanceEnvironment.main(MainImplValues("production", null, null, "tenant")))

        plain.setItem("key", "plain")

        assertNull(isolated.getItem("key"))
    }

    @Test
    fun installIdIsKeptInNoBackupAndGivesTheCohort() {
        val app = hostApp()
        val installId = InstallIdentityService.create(app).getInstallId()
        val file = NoBackupStorage.file(app, "install-identity.json")

        // A second service on the same no-backup file reads back the same id instead of making a
        // new one.
        assertEquals(installId, InstallIdentityService(file).getInstallId())
        val cohort = DordaRenInstanceRegistry.shared.impl(app, "cohort", DordaRenOptions(baseURL)).cohort
        // The cohort derived from the install id lies in 1 to 1000, and it is the same for another
        // instance on this install.
        assertTrue(cohort.toInt() in 1..1000)
        assertEquals(cohort, DordaRenImpl(app, DordaRenInstanceEnvironment.named("cohort-2", DordaRenOptions(baseURL))).cohort)
    }

    @Test
    fun unreadableIdentityFileIsReplaced() {
        val file = File(hostApp().noBackupFilesDir, "broken/install-identity.json")
        file.parentFile!!.mkdirs()
        file.writeText("{not json")

        // The unparsable content counts as no identity, so the service writes a new one that
        // loadFromFile can read back.
        val installId = InstallIdentityService(file).getInstallId()

        assertEquals(installId, InstallationIdentity.loadFromFile(file)!!.installId)
    }

    @Test
    fun restartProcessRefusesChecks() {
        val app = hostApp()
        // Giving the process the :dordaren_restart suffix makes it the restart process.
        ShadowApplication.setProcessName(app.packageName + ":dordaren_restart")
        val instance = DordaRenInstance(app, "restart", DordaRenOptions(baseURL))

        val error = assertThrows(IllegalStateException::class.java) { instance.check() }
        assertTrue(error.message!!.contains("restart process"))
    }

    @Test
    fun claimConflictsWithHeldValuesBeforeCreationAndInUseValuesAfter() {
        val configuration = MainInstanceConfiguration()
        // Before main is created, a value already set through DordaRenConfig is held, and a claim
        // with another channel conflicts with it.
        DordaRenConfig.channel = "held"

        assertThrows(IllegalArgumentException::class.java) { configuration.claim(DordaRenOptions(baseURL, channel = "other"), null) }
        // An empty channel claims nothing and leaves the held channel, while the fingerprint is
        // taken in.
        configuration.claim(DordaRenOptions(baseURL, channel = "", fingerprintHash = "fp"), null)
        assertEquals("held", DordaRenConfig.channel)
        assertEquals("fp", DordaRenConfig.fingerprintHash)

        val createdWith = MainImplValues("production", null, null, null)
        // After creation, claims are compared with the values main was created with. A publicKey
        // it lacks conflicts, while a matching channel passes and leaves DordaRenConfig unchanged.
        assertThrows(IllegalArgumentException::class.java) { configuration.claim(DordaRenOptions(baseURL, publicKey = "pk"), createdWith) }
        configuration.claim(DordaRenOptions(baseURL, channel = "production"), createdWith)
        assertEquals("held", DordaRenConfig.channel)
    }

    @Test
    fun configWriteOverridingAClaimWarnsOncePerKeyWithoutTheKey() {
        DordaRenInstance(hostApp(), "main", mainOptions)

        // Two writes over the claimed channel and one over the claimed key.
        DordaRenConfig.channel = "picked"
        DordaRenConfig.channel = "again"
        DordaRenConfig.publicKey = "other-key"

        val warnings = ShadowLog.getLogsForTag("DordaRenConfig").map { it.msg }
        assertEquals(
            "DordaRenConfig.channel replaced the channel \"beta\" with \"picked\" that DordaRenOptions of instance " +
                "\"main\" set. It is deprecated: pass channel, fingerprintHash, and publicKey only through DordaRenOptions.",
            warnings.first(),
        )
        // Exactly two warnings: one for channel despite the two writes, and one for publicKey.
        assertEquals(2, warnings.size)
        assertTrue(warnings[1].startsWith("DordaRenConfig.publicKey replaced the publicKey that"))
        // Neither the claimed key nor the new key appears in the message.
        assertFalse(warnings[1].contains("secret") || warnings[1].contains("other-key"))
        // The write still takes effect after the warning.
        assertEquals("again", DordaRenConfig.channel)
    }
}
