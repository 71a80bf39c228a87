package io.github.velrerel.kdrift

/**
 * Per-JAR/AAR scan result.
 */
data class DependencyReport(
    val artifact: String,
    val compiledWith: KotlinVersion,
    val projectVersion: KotlinVersion,
    val severity: Severity,
    val classCount: Int,
    val packageInfoMap: Map<String, PackageInfo> = emptyMap(),
    val nestedPaths: List<String> = emptyList(),
    val hints: List<String> = emptyList(),
)
