/*
 * Tests of UpdateRules: which download URLs trustedTransport accepts and which ReleaseUpdate
 * fields validRelease accepts, each refused case changing one field of a valid baseline.
 */
package eu.taldevo.planctown

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdateRulesTest {
    private val release = ReleaseUpdate(2, "2.0", "ab".repeat(32), UpdateRules.DOWNLOAD, 1024, "Novità")

    @Test
    fun trustedTransportOnlyForHttpsToTheReleaseHosts() {
        assertTrue(UpdateRules.trustedTransport("https://updates.example/app"))
        assertTrue(UpdateRules.trustedTransport("https://MIRROR.example:443/app?t=1"))
        // Host case is ignored and an explicit :443 or a query is accepted; http, other hosts,
        // user info, other ports, fragments and spaces are refused.
        for (url in listOf(
            "http://updates.example/app", "https://download.example/app", "https://user@updates.example/app",
            "https://updates.example:8443/app", "https://updates.example/app#x", "https://updates example/app",
        )) assertFalse(url, UpdateRules.trustedTransport(url))
    }

    @Test
    fun validReleaseChecksEveryField() {
        assertTrue(UpdateRules.validRelease(release))
        // Refused: code 0 or 2147483648, 81-character names, 4001-character notes, 0 or 262144001
        // bytes, uppercase hex, and any URL other than DOWNLOAD exactly.
        for (invalid in listOf(
            release.copy(code = 0), release.copy(code = 2147483648L), release.copy(name = "x".repeat(81)),
            release.copy(notes = "x".repeat(4001)), release.copy(bytes = 0), release.copy(bytes = 262144001L),
            release.copy(sha256 = "AB".repeat(32)), release.copy(url = "http://updates.example/app/scarica/planctown"),
            release.copy(url = UpdateRules.DOWNLOAD + "/"),
        )) assertFalse(invalid.toString(), UpdateRules.validRelease(invalid))
    }
}
