/*
 * Holds one release's metadata, which UpdateRules.validRelease checks field by field.
 */
package eu.taldevo.planctown

data class ReleaseUpdate(
    val code: Long,
    val name: String,
    val sha256: String,
    val url: String,
    val bytes: Long,
    val notes: String,
)
