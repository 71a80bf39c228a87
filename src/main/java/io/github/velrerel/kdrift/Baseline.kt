/*
 * Sorts a finding into NEW, WORSENED or BASELINE by matching its artifact against baseline
 * entries, and escapes text for JSON strings in a baseline.
 */
package io.github.velrerel.kdrift

fun classifyFinding(artifact: String, severity: Severity, baseline: KDriftBaseline?): BaselineStatus {
    if (baseline == null) return BaselineStatus.NEW
    val entry = baseline.entries.firstOrNull { it.artifact == artifact } ?: return BaselineStatus.NEW
    val baselineSeverity = try {
        Severity.valueOf(entry.severity)
    } catch (e: Exception) {
        return BaselineStatus.NEW
    }
    // Compares by the enum's declaration order, so an equal severity stays BASELINE.
    return if (severity > baselineSeverity) BaselineStatus.WORSENED else BaselineStatus.BASELINE
}

internal fun escapeBaselineJson(value: String): String =
    value.replace("\\", "\\\\")
        .replace("\"", "\\\"")
        .replace("\n", "\\n")
        .replace("\r", "\\r")
        .replace("\t", "\\t")
