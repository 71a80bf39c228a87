/*
 * Holds a major.minor.patch version, ordered by major, then minor, then patch, with a lenient
 * parser that never throws and uses 0 for any missing or non-numeric part.
 */
package io.github.velrerel.kdrift

data class KotlinVersion(val major: Int, val minor: Int, val patch: Int) : Comparable<KotlinVersion> {

  override fun compareTo(other: KotlinVersion): Int {
    val majorCompare = major.compareTo(other.major)
    if (majorCompare != 0) return majorCompare
    val minorCompare = minor.compareTo(other.minor)
    if (minorCompare != 0) return minorCompare
    return patch.compareTo(other.patch)
  }

  override fun toString(): String = "$major.$minor.$patch"

  companion object {
    /**
     * For example, "1.9.20-Beta" gives 1.9.0 because "20-Beta" fails toIntOrNull, "2.0" gives
     * 2.0.0, and parts after the third are ignored.
     */
    fun parse(version: String): KotlinVersion {
      val parts = version.split(".")
      return KotlinVersion(
        major = parts.getOrNull(0)?.toIntOrNull() ?: 0,
        minor = parts.getOrNull(1)?.toIntOrNull() ?: 0,
        patch = parts.getOrNull(2)?.toIntOrNull() ?: 0,
      )
    }
  }
}
