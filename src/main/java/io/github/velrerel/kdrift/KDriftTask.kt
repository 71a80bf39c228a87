/*
 * Gradle task that grades each dependency archive by how far its Kotlin metadata version trails
 * the project's, writes a text report and can fail the build. execute reads the inputs, runs
 * MetadataScanner over each JAR or AAR, and turns its classes into a DependencyReport through
 * buildReport and computeSeverity. It records an entry for every archive with Kotlin classes.
 * Artifacts that are not OK become findings, each classified against the baseline unless
 * suppressed. Only new or worsened findings at or above the policy's severity count as
 * incompatible. The report is written and resultCallback runs before any failure is thrown.
 */
package io.github.velrerel.kdrift

import java.io.File
import java.time.LocalDate
import org.gradle.api.Action
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction

abstract class KDriftTask : DefaultTask() {

    @get:Input
    abstract val projectKotlinVersion: Property<String>

    @get:Input
    abstract val failOnIncompatible: Property<Boolean>

    @get:Input
    abstract val majorVersionGapThreshold: Property<Int>

    /**
     * When absent, no artifact is ever graded WARNING, because computeSeverity gets null.
     */
    @get:Input
    @get:Optional
    abstract val minorVersionGapThreshold: Property<Int>

    /**
     * Matched by KDriftBaselineTask.isIgnored against each archive's file name without extension.
     * In the tests, "com.example:ignored-lib" keeps ignored-lib-1.0.jar out of the scan.
     */
    @get:Input
    abstract val ignoredDependencies: ListProperty<String>

    @get:Input
    abstract val configurations: ListProperty<String>

    @get:InputFiles
    @get:PathSensitive(PathSensitivity.NONE)
    abstract val dependencyFiles: ConfigurableFileCollection

    @get:OutputFile
    abstract val reportFile: RegularFileProperty

    // InputFiles rather than InputFile, so a configured file that doesn't exist yet is allowed.
    @get:InputFiles
    @get:Optional
    @get:PathSensitive(PathSensitivity.NONE)
    abstract val baselineFile: RegularFileProperty

    /**
     * A missing file means nothing is suppressed. Otherwise each trimmed line that is neither
     * blank nor starting with # names an archive by its full file name, extension included.
     */
    @get:InputFiles
    @get:Optional
    @get:PathSensitive(PathSensitivity.NONE)
    abstract val suppressionsFile: RegularFileProperty

    /**
     * Only the exact string STRICT makes WARNING findings count; any other value counts ERROR
     * findings alone.
     */
    @get:Input
    abstract val policyMode: Property<String>

    /**
     * Internal, so it takes no part in up-to-date checks. It runs after the report is written and
     * before the failure check, so it also receives the result of a failing run.
     */
    @get:Internal
    var resultCallback: Action<KDriftResult>? = null

    /** One finding: an artifact whose severity is not OK, with its status against the baseline. */
    private class Finding(val report: DependencyReport, val status: String, val incompatible: Boolean)

    @TaskAction
    fun execute() {
        val projectVersion = KotlinVersion.parse(projectKotlinVersion.get())
        val majorThreshold = majorVersionGapThreshold.get()
        val minorThreshold = if (minorVersionGapThreshold.isPresent) minorVersionGapThreshold.get() else null
        val ignored = ignoredDependencies.get().toSet()
        /**
         * Null when no baseline is configured or when fromFile yields null; classifyFinding then
         * grades every finding NEW.
         */
        val baseline = baselineFile.orNull?.let { KDriftBaseline.fromFile(it.asFile) }
        val suppressed = suppressionsFile.orNull?.asFile?.takeIf { it.exists() }?.readLines()
            ?.map { it.trim() }?.filter { it.isNotEmpty() && !it.startsWith("#") }?.toSet()
            ?: emptySet()
        // ADVISORY counts ERROR findings only; STRICT counts WARNING ones too.
        val counted = if (policyMode.get() == "STRICT") Severity.WARNING else Severity.ERROR

        val scanner = MetadataScanner()
        /**
         * Only .jar and .aar files are scanned. files.size, which totalDependenciesScanned
         * reports, also counts archives later found to hold no Kotlin classes.
         */
        val files = dependencyFiles.files
            .filter { it.extension == "jar" || it.extension == "aar" }
            .filterNot { KDriftBaselineTask.isIgnored(it.nameWithoutExtension, ignored) }
        val entries = mutableListOf<KDriftResult.DependencyEntry>()
        val findings = mutableListOf<Finding>()
        for (file in files) {
            val classMetadata = scanner.scanDetailed(file)
            // An archive with no kotlin.Metadata classes gets neither an entry nor a finding.
            if (classMetadata.isEmpty()) continue
            val report = buildReport(file, classMetadata, projectVersion, majorThreshold, minorThreshold)
            entries.add(toEntry(report, classMetadata.maxOf { it.version }))
            if (report.severity == Severity.OK) continue
            // A suppressed finding has no baseline status and never counts.
            val baselineStatus = if (file.name in suppressed) null else classifyFinding(report.artifact, report.severity, baseline)
            // Example under ADVISORY: a NEW WARNING is below ERROR and does not count, while a
            // WORSENED ERROR does. A BASELINE finding never counts.
            val counts = report.severity >= counted &&
                (baselineStatus == BaselineStatus.NEW || baselineStatus == BaselineStatus.WORSENED)
            findings.add(Finding(report, baselineStatus?.name ?: "SUPPRESSED", counts))
        }
        val incompatible = findings.filter { it.incompatible }
        /**
         * errorCount and warningCount cover every entry regardless of baseline or suppression,
         * while incompatibleCount covers counted findings only.
         */
        val result = KDriftResult(
            projectKotlinVersion = projectVersion.toString(),
            scanDate = LocalDate.now().toString(),
            totalDependenciesScanned = files.size,
            incompatibleCount = incompatible.size,
            errorCount = entries.count { it.severity == Severity.ERROR.name },
            warningCount = entries.count { it.severity == Severity.WARNING.name },
            dependencies = entries,
        )

        val output = reportFile.get().asFile
        output.parentFile?.mkdirs()
        output.writeText(renderReport(result, findings))
        /**
         * Only counted findings are logged as warnings.
         */
        incompatible.forEach {
            logger.warn(
                "kdrift: ${it.report.artifact} was compiled with Kotlin ${it.report.compiledWith} " +
                    "(${it.report.severity}, ${it.status})"
            )
        }
        logger.lifecycle("kdrift: Report written to ${output.absolutePath}")
        resultCallback?.execute(result)

        /**
         * Thrown last, after the report, the log and the callback, so all three reflect the
         * failing run.
         */
        if (failOnIncompatible.get() && incompatible.isNotEmpty()) {
            throw GradleException(
                "kdrift: incompatible Kotlin metadata in ${incompatible.joinToString { it.report.artifact }}; " +
                    "see ${output.absolutePath}"
            )
        }
    }

    private fun buildReport(
        file: File,
        classMetadata: List<ClassMetadata>,
        projectVersion: KotlinVersion,
        majorThreshold: Int,
        minorThreshold: Int?,
    ): DependencyReport {
        // The oldest class decides the artifact's severity, as in the baseline task.
        val oldest = classMetadata.minOf { it.version }
        val severity = computeSeverity(projectVersion, oldest, majorThreshold, minorThreshold)
        // Packages are sorted by name so the report, the JSON and the hint's tie-break see a
        // stable order. Each package keeps its oldest version, its class count and its first three
        // classes in scan order.
        val packageInfoMap = classMetadata
            .groupBy { KDriftBaselineTask.packagePrefix(it.className) }
            .toSortedMap()
            .mapValues { (_, classes) ->
                PackageInfo(classes.minOf { it.version }, classes.size, classes.take(3).map { it.className })
            }
        // Top-level classes carry no nested path. A nested archive shows up only if it holds
        // Kotlin classes, and only once however many it holds.
        val nestedPaths = classMetadata.mapNotNull { it.nestedPath }.distinct()
        val hints = HintGenerator.generate(
            HintContext(packageInfoMap, severity, oldest, projectVersion, classMetadata.size, nestedPaths.isNotEmpty())
        )
        return DependencyReport(
            file.name, oldest, projectVersion, severity, classMetadata.size, packageInfoMap, nestedPaths, hints
        )
    }

    /**
     * compiledWithKotlin and oldestClassVersion are both the oldest class version; newest comes
     * from the caller's maxOf.
     */
    private fun toEntry(report: DependencyReport, newest: KotlinVersion) = KDriftResult.DependencyEntry(
        artifact = report.artifact,
        compiledWithKotlin = report.compiledWith.toString(),
        severity = report.severity.name,
        classCount = report.classCount,
        packageBreakdown = report.packageInfoMap.mapValues { it.value.version.toString() },
        sampleClasses = report.packageInfoMap.mapValues { it.value.sampleClasses },
        packageClassCounts = report.packageInfoMap.mapValues { it.value.classCount },
        nestedPaths = report.nestedPaths,
        oldestClassVersion = report.compiledWith.toString(),
        newestClassVersion = newest.toString(),
        hints = report.hints,
    )

    /**
     * Lists details only for findings. OK artifacts are counted in the header line but never
     * named, as the tests check for new.jar.
     */
    private fun renderReport(result: KDriftResult, findings: List<Finding>): String = buildString {
        appendLine("kdrift report")
        appendLine("Project Kotlin version: ${result.projectKotlinVersion}")
        appendLine("Dependencies scanned: ${result.totalDependenciesScanned}, with Kotlin classes: ${result.dependencies.size}")
        appendLine(
            "Errors: ${result.errorCount}, warnings: ${result.warningCount}, incompatible: ${result.incompatibleCount}"
        )
        for (finding in findings) {
            val report = finding.report
            appendLine()
            appendLine(report.artifact)
            appendLine("  Kotlin ${report.compiledWith}, severity ${report.severity}, status ${finding.status}")
            report.packageInfoMap.forEach { (pkg, info) ->
                appendLine("  package $pkg: Kotlin ${info.version}, ${info.classCount} classes")
            }
            report.nestedPaths.forEach { appendLine("  nested: $it") }
            report.hints.forEach { appendLine("  hint: $it") }
        }
    }

    companion object {
        fun computeSeverity(
            projectVersion: KotlinVersion,
            oldest: KotlinVersion,
            majorThreshold: Int,
            minorThreshold: Int?,
        ): Severity = when {
            // The major gap is checked first: with project 2.4.0 and threshold 1, oldest 1.9.0
            // gives 2 - 1 = 1, which is ERROR. A newer major gives a negative gap and falls
            // through.
            projectVersion.major - oldest.major >= majorThreshold -> Severity.ERROR
            // The minor gap counts only within the same major. Against 2.4.0 with threshold 3,
            // 2.1.0 is WARNING, while 1.0.0 with major threshold 2 stays OK whatever the minor
            // threshold.
            minorThreshold != null && projectVersion.major == oldest.major &&
                projectVersion.minor - oldest.minor >= minorThreshold -> Severity.WARNING
            // Within the thresholds, or built with a newer Kotlin than the project's.
            else -> Severity.OK
        }
    }
}
