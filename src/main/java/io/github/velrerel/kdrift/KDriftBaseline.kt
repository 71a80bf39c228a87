/*
 * Builds a baseline of a generation date and a list of flagged artifacts, writes it as
 * fixed-layout JSON, and reads it back with a hand-written string scanner instead of a JSON
 * library. toJson writes each entry's artifact, Kotlin version, severity and package list.
 * fromJson finds the "entries" array, walks each object in it by bracket matching, and pulls
 * fields out with a regex. fromFile wraps fromJson. Keys that are missing read back as empty
 * strings or empty lists rather than causing an error.
 */
package io.github.velrerel.kdrift

import java.io.File

data class KDriftBaseline(
    val generatedDate: String,
    val entries: List<BaselineEntry>,
) {
    fun toJson(): String {
        val sb = StringBuilder()
        sb.appendLine("{")
        sb.appendLine("  \"generatedDate\": \"${escapeBaselineJson(generatedDate)}\",")
        if (entries.isEmpty()) {
            sb.appendLine("  \"entries\": []")
        } else {
            sb.appendLine("  \"entries\": [")
            for (i in entries.indices) {
                val entry = entries[i]
                // Only entries before the last get a trailing comma: with three entries, indices 0
                // and 1 get one and index 2 does not, so the array stays valid JSON.
                val comma = if (i < entries.size - 1) "," else ""
                sb.appendLine("    {")
                sb.appendLine("      \"artifact\": \"${escapeBaselineJson(entry.artifact)}\",")
                sb.appendLine("      \"compiledWithKotlin\": \"${entry.compiledWithKotlin}\",")
                sb.appendLine("      \"severity\": \"${entry.severity}\",")
                if (entry.packages.isEmpty()) {
                    sb.appendLine("      \"packages\": []")
                } else {
                    // Packages go on one line, e.g. ["io.foo", "org.bar"].
                    val pkgsJson = entry.packages.joinToString(", ") { "\"${escapeBaselineJson(it)}\"" }
                    sb.appendLine("      \"packages\": [$pkgsJson]")
                }
                sb.appendLine("    }$comma")
            }
            sb.appendLine("  ]")
        }
        sb.append("}")
        return sb.toString()
    }

    companion object {
        fun fromJson(text: String): KDriftBaseline {
            // The first "generatedDate" match anywhere in the text is used, and a missing key
            // becomes an empty string.
            val generatedDate = extractStringValue(text, "generatedDate") ?: ""
            val entries = mutableListOf<BaselineEntry>()

            // Each early return below yields a baseline with no entries, when the key, its opening
            // bracket or a matching close bracket is absent.
            val entriesArrayStart = text.indexOf("\"entries\"")
            if (entriesArrayStart < 0) return KDriftBaseline(generatedDate, entries)

            val outerBracketStart = text.indexOf("[", entriesArrayStart)
            if (outerBracketStart < 0) return KDriftBaseline(generatedDate, entries)

            // Bracket matching skips brackets inside quoted strings, so a "]" inside a value does
            // not end the array early.
            val outerBracketEnd = findMatchingBracket(text, outerBracketStart, '[', ']')
            if (outerBracketEnd < 0) return KDriftBaseline(generatedDate, entries)

            val entriesContent = text.substring(outerBracketStart + 1, outerBracketEnd)

            var pos = 0
            while (pos < entriesContent.length) {
                // Each pass takes the next top-level object after pos; nested braces are covered
                // by the matching.
                val braceStart = entriesContent.indexOf('{', pos)
                if (braceStart < 0) break
                val braceEnd = findMatchingBracket(entriesContent, braceStart, '{', '}')
                if (braceEnd < 0) break

                // Braces are kept so that key lookups search only this entry and never reach a
                // later one.
                val entryBlock = entriesContent.substring(braceStart, braceEnd + 1)

                val artifact = extractStringValue(entryBlock, "artifact") ?: ""
                val compiledWith = extractStringValue(entryBlock, "compiledWithKotlin") ?: ""
                val severity = extractStringValue(entryBlock, "severity") ?: ""
                val packages = mutableListOf<String>()

                val pkgArrayStart = entryBlock.indexOf("\"packages\"")
                if (pkgArrayStart >= 0) {
                    val bracketStart = entryBlock.indexOf("[", pkgArrayStart)
                    // The package array ends at the first "]" after its "[".
                    val bracketEnd = entryBlock.indexOf("]", bracketStart)
                    if (bracketStart >= 0 && bracketEnd >= 0) {
                        val arrayContent = entryBlock.substring(bracketStart + 1, bracketEnd)
                        // Each non-empty quoted string becomes one package: ["io.a", "org.b"]
                        // gives io.a and org.b.
                        val pkgPattern = Regex("\"([^\"]+)\"")
                        pkgPattern.findAll(arrayContent).forEach { match ->
                            packages.add(match.groupValues[1])
                        }
                    }
                }

                entries.add(BaselineEntry(artifact, compiledWith, severity, packages))
                // Scanning resumes just past this entry's closing brace.
                pos = braceEnd + 1
            }

            return KDriftBaseline(generatedDate, entries)
        }

        fun fromFile(file: File): KDriftBaseline? {
            // A missing file gives null, and so does any exception from reading or parsing, so
            // callers see both cases the same way.
            if (!file.exists()) return null
            return try {
                fromJson(file.readText())
            } catch (e: Exception) {
                null
            }
        }

        private fun extractStringValue(json: String, key: String): String? {
            // Matches "key" : "value" with optional whitespace around the colon, where the value
            // holds no double quote. It returns the first match's value, or null when there is
            // none.
            val pattern = Regex("\"$key\"\\s*:\\s*\"([^\"]*)\"")
            return pattern.find(json)?.groupValues?.get(1)
        }

        // Returns the index of the bracket closing the one at start, ignoring brackets inside string literals.
        private fun findMatchingBracket(text: String, start: Int, open: Char, close: Char): Int {
            // The char at start is expected to be the opening bracket, taking depth to 1. The loop
            // returns when depth falls back to 0: for "[[a],b]" from index 0, depth goes 1, 2, 1,
            // 0 and index 6 is returned.
            var depth = 0
            var inString = false
            for (i in start until text.length) {
                val c = text[i]
                // A quote right after a backslash counts as escaped and does not toggle the
                // in-string state.
                if (c == '"' && (i == 0 || text[i - 1] != '\\')) {
                    inString = !inString
                } else if (!inString) {
                    if (c == open) {
                        depth++
                    } else if (c == close) {
                        depth--
                        if (depth == 0) return i
                    }
                }
            }
            // -1 signals that the closing bracket was never found.
            return -1
        }
    }
}
