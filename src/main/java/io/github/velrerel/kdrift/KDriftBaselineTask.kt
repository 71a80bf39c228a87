/*
 * Gradle task that scans dependency archives for Kotlin class metadata and writes a baseline of
 * the artifacts that the severity rules flag. For each jar or aar that is not ignored,
 * MetadataScanner.scanDetailed lists its classes. The oldest version among them goes to
 * KDriftTask.computeSeverity with the project version and thresholds. Every non-OK result is
 * recorded with its package prefixes. The collected entries then go through KDriftBaseline.toJson
 * into the output file.
 */
package io.github.velrerel.kdrift

import java.time.LocalDate
import org.gradle.api.DefaultTask
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction

abstract class KDriftBaselineTask : DefaultTask() {

    @get:Input
    abstract val projectKotlinVersion: Property<String>

    @get:Input
    abstract val majorVersionGapThreshold: Property<Int>

    @get:Input
    @get:Optional
    abstract val minorVersionGapThreshold: Property<Int>

    @get:Input
    abstract val ignoredDependencies: ListProperty<String>

    /**
     * With PathSensitivity.NONE, only file contents count toward up-to-date checks, not their
     * paths.
     */
    @get:InputFiles
    @get:PathSensitive(PathSensitivity.NONE)
    abstract val dependencyFiles: ConfigurableFileCollection

    @get:OutputFile
    abstract val baselineOutputFile: RegularFileProperty

    @TaskAction
    fun execute() {
        val projectVersion = KotlinVersion.parse(projectKotlinVersion.get())
        val majorThreshold = majorVersionGapThreshold.get()
        // When no minor threshold is set, null is passed on to computeSeverity.
        val minorThreshold = if (minorVersionGapThreshold.isPresent) minorVersionGapThreshold.get() else null
        val ignored = ignoredDependencies.get().toSet()

        val scanner = MetadataScanner()
        val entries = mutableListOf<BaselineEntry>()

        // Only files with a .jar or .aar extension are scanned; anything else in the collection is
        // skipped.
        dependencyFiles.files
            .filter { it.extension == "jar" || it.extension == "aar" }
            .forEach { file ->
                if (isIgnored(file.nameWithoutExtension, ignored)) return@forEach

                val classMetadata = scanner.scanDetailed(file)
                if (classMetadata.isEmpty()) return@forEach

                // The oldest version across all classes decides the artifact's severity.
                val oldest = classMetadata.minOf { it.version }
                val severity = KDriftTask.computeSeverity(projectVersion, oldest, majorThreshold, minorThreshold)

                // OK artifacts are left out, so the baseline lists only flagged ones.
                if (severity == Severity.OK) return@forEach

                // Prefixes are deduplicated and sorted, so the same input always yields the same
                // list order.
                val packages = classMetadata.map { packagePrefix(it.className) }.distinct().sorted()

                entries.add(
                    BaselineEntry(
                        artifact = file.name,
                        compiledWithKotlin = oldest.toString(),
                        severity = severity.name,
                        packages = packages
                    )
                )
            }

        val baseline = KDriftBaseline(
            generatedDate = LocalDate.now().toString(),
            entries = entries
        )

        val outputFile = baselineOutputFile.get().asFile
        // The parent directories are created first; parentFile is null for a bare relative name,
        // and the call is then skipped.
        outputFile.parentFile?.mkdirs()
        outputFile.writeText(baseline.toJson())

        logger.lifecycle("kdrift: Baseline written with ${entries.size} entries to ${outputFile.absolutePath}")
    }

    companion object {
        internal fun isIgnored(artifactName: String, ignored: Set<String>): Boolean {
            return ignored.any { pattern ->
                if (pattern.contains(":")) {
                    val artifact = pattern.split(":", limit = 2)[1]
                    artifactName.startsWith(artifact) || artifactName == pattern.replace(":", ".")
                } else {
                    artifactName == pattern
                }
            }
        }

        // Package prefix is the first two segments of the internal class name
        internal fun packagePrefix(className: String): String {
            // "kotlin/collections/List" gives "kotlin.collections", and a name with no slash, such
            // as "Foo", is returned as is.
            val parts = className.split("/")
            return if (parts.size >= 2) "${parts[0]}.${parts[1]}" else parts[0]
        }
    }
}
