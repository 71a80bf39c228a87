package io.github.velrerel.kdrift

/**
 * Aggregated context passed to [HintGenerator] for contextual hint generation.
 */
data class HintContext(
    val packageInfoMap: Map<String, PackageInfo>,
    val severity: Severity,
    val oldestVersion: KotlinVersion,
    val projectVersion: KotlinVersion,
    val totalClassCount: Int,
    val hasNestedArchives: Boolean,
)
