/*
 * Checks update metadata before it is used. trustedTransport accepts only HTTPS URLs on listed
 * hosts, and validRelease adds size bounds, a hash format and a fixed path.
 */
package eu.taldevo.planctown

import java.net.URI

object UpdateRules {
    const val BASE = "https://updates.example"
    const val DOWNLOAD = "$BASE/app/scarica/planctown"
    val hosts = setOf("updates.example", "mirror.example")

    fun trustedTransport(url: String): Boolean = runCatching {
        val uri = URI(url)
        // Port -1 means no port was given, so both that case and an explicit 443 pass. A malformed
        // URL throws and gives false.
        uri.scheme == "https" && uri.host?.lowercase() in hosts && uri.userInfo == null && uri.port in listOf(-1, 443) && uri.fragment == null
    }.getOrDefault(false)

    fun validRelease(release: ReleaseUpdate): Boolean {
        // The bytes limit 262144000 equals 250 MiB.
        if (release.code !in 1..Int.MAX_VALUE.toLong() || release.name.length > 80 || release.notes.length > 4000) return false
        // The hash must be exactly 64 lowercase hex digits, so uppercase fails.
        if (release.bytes !in 1..262144000L || !Regex("[0-9a-f]{64}").matches(release.sha256)) return false
        if (!trustedTransport(release.url)) return false
        return runCatching { URI(release.url).path == "/app/scarica/planctown" }.getOrDefault(false)
    }
}
