/*
 * Registers the kdrift extension and two lazily configured tasks, a check task and a baseline
 * task, that read the same extension settings and the same dependency files. Each task's Kotlin
 * version comes from the extension or, if unset, from reflective detection. Its input files come
 * from resolving the chosen configurations inside a provider, so resolution waits until the files
 * are queried. The check task joins the check lifecycle only when a Kotlin JVM or Android plugin
 * is applied.
 */
package io.github.velrerel.kdrift

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.artifacts.Configuration
import org.gradle.api.tasks.TaskProvider

class KDriftPlugin : Plugin<Project> {

    companion object {
        const val EXTENSION_NAME = "kdrift"
        const val TASK_NAME = "kdriftCheck"
        const val BASELINE_TASK_NAME = "kdriftBaseline"
    }

    override fun apply(target: Project) {
        val extension = target.extensions.create(EXTENSION_NAME, KDriftExtension::class.java)

        val kdriftTask = target.tasks.register(TASK_NAME, KDriftTask::class.java) { task ->
            task.group = "verification"
            task.description = "Scans dependencies for Kotlin metadata version incompatibilities"
            // An explicit extension value wins, and detection runs only when it is absent; if
            // detection throws, the failure appears when the task reads this property.
            task.projectKotlinVersion.set(
                extension.projectKotlinVersion.orElse(target.provider {
                    resolveProjectKotlinVersion(target)
                })
            )
            task.failOnIncompatible.set(extension.failOnIncompatible)
            task.majorVersionGapThreshold.set(extension.majorVersionGapThreshold)
            task.minorVersionGapThreshold.set(extension.minorVersionGapThreshold)
            task.ignoredDependencies.set(extension.ignoredDependencies)
            task.configurations.set(extension.configurations)
            // Resolution sits in a provider so configurations resolve when the task inputs are
            // queried, not while the task is being configured.
            task.dependencyFiles.from(target.provider {
                resolveConfigurations(target, extension).flatMap { it.resolve() }
            })
            task.reportFile.set(target.layout.buildDirectory.file("reports/kdrift/report.txt"))
            task.baselineFile.set(extension.baselineFile)
            task.suppressionsFile.set(extension.suppressionsFile)
            task.policyMode.set(extension.policyMode)
            // Copied as a plain value during configuration, so a callback registered afterwards
            // through onResult is not seen by this task.
            task.resultCallback = extension.resultCallback
        }

        // Has no report file, fail flag or policy mode. It still honours extension.configurations,
        // because resolveConfigurations reads the extension directly.
        target.tasks.register(BASELINE_TASK_NAME, KDriftBaselineTask::class.java) { task ->
            task.group = "verification"
            task.description = "Generates a kdrift baseline file from current findings"
            task.projectKotlinVersion.set(
                extension.projectKotlinVersion.orElse(target.provider {
                    resolveProjectKotlinVersion(target)
                })
            )
            task.majorVersionGapThreshold.set(extension.majorVersionGapThreshold)
            task.minorVersionGapThreshold.set(extension.minorVersionGapThreshold)
            task.ignoredDependencies.set(extension.ignoredDependencies)
            task.dependencyFiles.from(target.provider {
                resolveConfigurations(target, extension).flatMap { it.resolve() }
            })
            // Writes to the extension's baseline file if one is set, otherwise to
            // kdrift-baseline.json in the project directory.
            task.baselineOutputFile.set(
                extension.baselineFile.orElse(
                    target.layout.projectDirectory.file("kdrift-baseline.json")
                )
            )
        }

        // withId runs the action immediately if the plugin is already applied, or later when it is
        // applied, so plugin order in the build script does not matter.
        target.plugins.withId("org.jetbrains.kotlin.jvm") {
            wireToCheck(target, kdriftTask)
        }
        target.plugins.withId("org.jetbrains.kotlin.android") {
            wireToCheck(target, kdriftTask)
        }
    }

    private fun wireToCheck(target: Project, taskProvider: TaskProvider<KDriftTask>) {
        // Matching by name avoids an error when no check task exists yet; the dependency is added
        // whenever a task with that name appears.
        target.tasks.matching { it.name == "check" }.configureEach {
            it.dependsOn(taskProvider)
        }
    }

    /**
     * Listed names take priority. Each one is looked up and dropped if it is missing or not
     * resolvable, so a misspelled name gives fewer inputs rather than an error.
     */
    private fun resolveConfigurations(project: Project, extension: KDriftExtension): List<Configuration> {
        val custom = extension.configurations.get()
        if (custom.isNotEmpty()) {
            return custom.mapNotNull { name ->
                project.configurations.findByName(name)?.takeIf { it.isCanBeResolved }
            }
        }

        // Without explicit configurations, only the first resolvable candidate is used
        val autoDetectOrder = listOf(
            "releaseRuntimeClasspath",
            "runtimeClasspath",
            "debugRuntimeClasspath"
        )
        // For example, a project with both releaseRuntimeClasspath and debugRuntimeClasspath scans
        // only releaseRuntimeClasspath.
        return autoDetectOrder
            .mapNotNull { name ->
                project.configurations.findByName(name)?.takeIf { it.isCanBeResolved }
            }
            .take(1)
    }

    /**
     * Tries three sources in order and returns the first non-null string: the kotlin extension's
     * getCoreLibrariesVersion, the applied Kotlin plugin's getKotlinPluginVersion, then the
     * kotlin.version project property. Any exception from a reflective lookup or call moves on to
     * the next source.
     */
    private fun resolveProjectKotlinVersion(project: Project): String {
        val kotlinExt = project.extensions.findByName("kotlin")
        if (kotlinExt != null) {
            try {
                val method = kotlinExt.javaClass.getMethod("getCoreLibrariesVersion")
                val version = method.invoke(kotlinExt) as? String
                if (version != null) return version
            } catch (_: Exception) {
            }
        }

        // The JVM plugin is checked before the Android plugin.
        val kotlinPlugin = project.plugins.findPlugin("org.jetbrains.kotlin.jvm")
            ?: project.plugins.findPlugin("org.jetbrains.kotlin.android")
        if (kotlinPlugin != null) {
            try {
                val method = kotlinPlugin.javaClass.getMethod("getKotlinPluginVersion")
                val version = method.invoke(kotlinPlugin) as? String
                if (version != null) return version
            } catch (_: Exception) {
            }
        }

        // The as? cast treats a non-string property value as absent.
        val prop = project.findProperty("kotlin.version") as? String
        if (prop != null) return prop

        // This is reached only when all three sources give nothing. It is thrown from inside the
        // task providers, so it fails whichever task reads its Kotlin version.
        throw IllegalStateException(
            "Could not determine project Kotlin version. " +
                "Set it via kdrift { projectKotlinVersion.set(\"x.y.z\") }"
        )
    }
}
