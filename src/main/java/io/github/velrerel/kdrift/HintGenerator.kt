/*
 * Builds the hints for one artifact from the figures that KDriftTask.buildReport gathers. The
 * first hint states the version gap, a second appears when some classes came from nested archives,
 * and a third when its packages disagree on Kotlin version.
 */
package io.github.velrerel.kdrift

/**
 * Turns a [HintContext] into the hints of a [DependencyReport]; an artifact that is OK gets none.
 */
object HintGenerator {

    fun generate(context: HintContext): List<String> {
        if (context.severity == Severity.OK) return emptyList()
        val oldest = context.oldestVersion
        val project = context.projectVersion
        // The major gap wins when the majors differ: project 2.4.0 against oldest 1.9.0 gives "1
        // major version(s)", and 2.4.0 against 2.0.0 gives "4 minor version(s)".
        val gap = if (oldest.major != project.major) {
            "${project.major - oldest.major} major version(s)"
        } else {
            "${project.minor - oldest.minor} minor version(s)"
        }
        val hints = mutableListOf(
            "Compiled with Kotlin $oldest, $gap behind the project's $project: " +
                "a release of this dependency built with a newer Kotlin fixes it."
        )
        if (context.hasNestedArchives) {
            hints.add("Holds nested archives: a bundled copy inside this archive may be the stale part.")
        }
        val versions = context.packageInfoMap.values.map { it.version }.distinct()
        if (versions.size > 1) {
            // For the tests' fat.jar, org.inner at 1.8.0 holds 1 of 4 classes, so integer division
            // gives 25%. A tie goes to the first package in map order.
            val (pkg, info) = context.packageInfoMap.entries.minBy { it.value.version }
            val share = info.classCount * 100 / context.totalClassCount
            hints.add(
                "Packages were compiled with ${versions.size} Kotlin versions; the oldest is $pkg " +
                    "(${info.version}), with $share% of the ${context.totalClassCount} classes."
            )
        }
        return hints
    }
}
