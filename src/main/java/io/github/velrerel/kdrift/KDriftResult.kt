/*
 * Holds the result of a KDrift scan, with one nested entry per dependency, and renders it to JSON
 * by hand through string building. toJson writes the top-level counts, then each DependencyEntry
 * field in a fixed order, one key per line with two spaces of indentation per level. escapeJson is
 * applied to artifact names, package keys, sample class names, nested paths and hints. Versions,
 * severity and scanDate are written without escaping.
 */
package io.github.velrerel.kdrift

import java.io.Serializable

/**
 * Structured result data for KDrift analysis.
 */
data class KDriftResult(
    val projectKotlinVersion: String,
    val scanDate: String,
    val totalDependenciesScanned: Int,
    val incompatibleCount: Int,
    val errorCount: Int,
    val warningCount: Int,
    val dependencies: List<DependencyEntry>
) : Serializable {

    /**
     * One scanned artifact. The evidence fields default to empty collections or null, so callers
     * may omit them; toJson prints empty maps as {}, empty lists as [] and null versions as JSON
     * null.
     */
    data class DependencyEntry(
        val artifact: String,
        val compiledWithKotlin: String,
        val severity: String,
        val classCount: Int,
        val packageBreakdown: Map<String, String> = emptyMap(),
        // Evidence
        val sampleClasses: Map<String, List<String>> = emptyMap(),  // package -> sample class names
        val packageClassCounts: Map<String, Int> = emptyMap(),      // package -> class count
        val nestedPaths: List<String> = emptyList(),
        val oldestClassVersion: String? = null,
        val newestClassVersion: String? = null,
        val hints: List<String> = emptyList()                       // Contextual hints
    ) : Serializable

    /**
     * Generates a JSON representation of this result.
     * No external JSON library needed - simple string building.
     */
    fun toJson(): String = buildString {
        appendLine("{")
        appendLine("  \"projectKotlinVersion\": \"$projectKotlinVersion\",")
        appendLine("  \"scanDate\": \"$scanDate\",")
        appendLine("  \"totalDependenciesScanned\": $totalDependenciesScanned,")
        appendLine("  \"incompatibleCount\": $incompatibleCount,")
        appendLine("  \"errorCount\": $errorCount,")
        appendLine("  \"warningCount\": $warningCount,")

        // Both branches leave "dependencies" without a trailing comma because it is the last
        // top-level key.
        if (dependencies.isEmpty()) {
            appendLine("  \"dependencies\": []")
        } else {
            appendLine("  \"dependencies\": [")
            dependencies.forEachIndexed { index, dep ->
                val comma = if (index < dependencies.size - 1) "," else ""
                appendLine("    {")
                appendLine("      \"artifact\": \"${dep.artifact.escapeJson()}\",")
                appendLine("      \"compiledWithKotlin\": \"${dep.compiledWithKotlin}\",")
                appendLine("      \"severity\": \"${dep.severity}\",")
                appendLine("      \"classCount\": ${dep.classCount},")

                // Package breakdown
                if (dep.packageBreakdown.isEmpty()) {
                    appendLine("      \"packageBreakdown\": {},")
                } else {
                    appendLine("      \"packageBreakdown\": {")
                    // Copying to a list gives indexes, which are needed to find the last entry.
                    // Output order follows the map's iteration order.
                    val pkgEntries = dep.packageBreakdown.entries.toList()
                    pkgEntries.forEachIndexed { pkgIdx, (pkg, ver) ->
                        val pkgComma = if (pkgIdx < pkgEntries.size - 1) "," else ""
                        appendLine("        \"${pkg.escapeJson()}\": \"$ver\"$pkgComma")
                    }
                    appendLine("      },")
                }

                // Evidence: Sample classes per package
                if (dep.sampleClasses.isEmpty()) {
                    appendLine("      \"sampleClasses\": {},")
                } else {
                    appendLine("      \"sampleClasses\": {")
                    val scEntries = dep.sampleClasses.entries.toList()
                    scEntries.forEachIndexed { scIdx, (pkg, classes) ->
                        val scComma = if (scIdx < scEntries.size - 1) "," else ""
                        // Produces "A", "B" for two classes; an empty class list for a package
                        // yields [].
                        val classesJson = classes.joinToString(", ") { "\"${it.escapeJson()}\"" }
                        appendLine("        \"${pkg.escapeJson()}\": [$classesJson]$scComma")
                    }
                    appendLine("      },")
                }

                // Evidence: Package class counts
                if (dep.packageClassCounts.isEmpty()) {
                    appendLine("      \"packageClassCounts\": {},")
                } else {
                    appendLine("      \"packageClassCounts\": {")
                    val ccEntries = dep.packageClassCounts.entries.toList()
                    ccEntries.forEachIndexed { ccIdx, (pkg, count) ->
                        val ccComma = if (ccIdx < ccEntries.size - 1) "," else ""
                        // Counts are written as bare JSON numbers, not quoted strings.
                        appendLine("        \"${pkg.escapeJson()}\": $count$ccComma")
                    }
                    appendLine("      },")
                }

                // Evidence: Nested paths
                if (dep.nestedPaths.isEmpty()) {
                    appendLine("      \"nestedPaths\": [],")
                } else {
                    val pathsJson = dep.nestedPaths.joinToString(", ") { "\"${it.escapeJson()}\"" }
                    appendLine("      \"nestedPaths\": [$pathsJson],")
                }

                // Evidence: Version band info
                appendLine("      \"oldestClassVersion\": ${dep.oldestClassVersion?.let { "\"$it\"" } ?: "null"},")
                appendLine("      \"newestClassVersion\": ${dep.newestClassVersion?.let { "\"$it\"" } ?: "null"},")

                // Hints
                if (dep.hints.isEmpty()) {
                    // hints is the last key in each entry object, so it carries no trailing comma.
                    // Any field added after it needs a comma here.
                    appendLine("      \"hints\": []")
                } else {
                    val hintsJson = dep.hints.joinToString(", ") { "\"${it.escapeJson()}\"" }
                    appendLine("      \"hints\": [$hintsJson]")
                }

                // Closes the entry and appends the separator chosen at the top of the loop.
                appendLine("    }$comma")
            }
            appendLine("  ]")
        }

        // append rather than appendLine, so the returned JSON has no trailing newline.
        append("}")
    }
}

/**
 * Backslashes must be replaced first. Otherwise the backslashes inserted for quotes and control
 * characters would be doubled again: a"b should become a\"b, but reversing the order would turn it
 * into a\\"b.
 */
internal fun String.escapeJson(): String =
    replace("\\", "\\\\")
        .replace("\"", "\\\"")
        .replace("\n", "\\n")
        .replace("\r", "\\r")
        .replace("\t", "\\t")
