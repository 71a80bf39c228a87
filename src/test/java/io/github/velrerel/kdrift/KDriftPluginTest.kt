/*
 * Exercises the plugin end to end in ProjectBuilder projects: applying it, resolving the project
 * Kotlin version, and grading the archives from writeLibs. It also covers baselines, suppressions,
 * policy modes, a Groovy build script and the baseline task. runTask executes a task's actions
 * directly, so each call rescans the archives and rewrites the report. Results are captured
 * through the extension's onResult.
 */
package io.github.velrerel.kdrift

import groovy.json.JsonSlurper
import java.io.File
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class KDriftPluginTest {

    @TempDir
    lateinit var dir: File

    private fun Project.kdrift() = extensions.getByType(KDriftExtension::class.java)

    private fun Project.checkTask() = tasks.getByName("kdriftCheck") as KDriftTask

    @Test
    fun `applies by id, wires into check and resolves the project Kotlin version`() {
        val kotlinProject = ProjectBuilder.builder().withProjectDir(File(dir, "k")).build()
        kotlinProject.pluginManager.apply("io.github.velrerel.kdrift")
        assertNotNull(kotlinProject.extensions.findByName("kdrift"))
        listOf("kdriftCheck", "kdriftBaseline").forEach { assertEquals("verification", kotlinProject.tasks.getByName(it).group) }

        // Once the Kotlin JVM plugin is applied, check depends on kdriftCheck and the version
        // resolves to 1.9.24. A value set on the extension then takes over.
        kotlinProject.pluginManager.apply("org.jetbrains.kotlin.jvm")
        val check = kotlinProject.tasks.getByName("check")
        assertTrue(check.taskDependencies.getDependencies(check).any { it.name == "kdriftCheck" })
        assertEquals("1.9.24", kotlinProject.checkTask().projectKotlinVersion.get())
        kotlinProject.kdrift().projectKotlinVersion.set("2.1.0")
        assertEquals("2.1.0", kotlinProject.checkTask().projectKotlinVersion.get())

        val plain = ProjectBuilder.builder().withProjectDir(File(dir, "p")).build()
        plain.pluginManager.apply("io.github.velrerel.kdrift")
        // Without the Kotlin plugin or an explicit version, reading the property fails. The
        // expected message may sit on any cause in the chain, hence the walk over causes. A
        // kotlin.version extra property then supplies the value.
        val error = assertThrows(Exception::class.java) { plain.checkTask().projectKotlinVersion.get() }
        assertTrue(generateSequence<Throwable>(error) { it.cause }.any { "Could not determine project Kotlin version" in "${it.message}" })
        plain.extensions.extraProperties.set("kotlin.version", "1.8.22")
        assertEquals("1.8.22", plain.checkTask().projectKotlinVersion.get())
    }

    @Test
    fun `kdriftCheck scans archives, skips ignored and Kotlin-free ones and grades by thresholds`() {
        val project = kdriftProject(dir)
        var result: KDriftResult? = null
        project.kdrift().onResult { result = it }
        project.runTask("kdriftCheck")

        // Against 2.4.0 with thresholds 1 and 3: lib-a 1.9.0 is one major behind (ERROR), lib-b
        // 2.0.0 is four minors behind (WARNING), fat.jar's oldest is 1.8.0 in a nested jar
        // (ERROR), and new.jar 2.5.0 is newer (OK). plain.jar has no Kotlin and ignored-lib is
        // filtered out, so neither has an entry.
        val entries = result!!.dependencies.associateBy { it.artifact }
        assertEquals(
            mapOf("lib-a-1.0.jar" to "ERROR", "lib-b.aar" to "WARNING", "fat.jar" to "ERROR", "new.jar" to "OK"),
            entries.mapValues { it.value.severity }
        )
        val fat = entries.getValue("fat.jar")
        assertEquals("1.8.0", fat.compiledWithKotlin)
        assertEquals(listOf("libs/inner.jar", "libs/inner.jar!/deep.jar"), fat.nestedPaths)
        // com.fat holds Main and Util, and each nested jar adds one package. The three hints are
        // the gap, the nested archives and the mixed package versions.
        assertEquals(mapOf("com.fat" to 2, "org.deep" to 1, "org.inner" to 1), fat.packageClassCounts)
        assertEquals(3, fat.hints.size)
        assertEquals(listOf("classes.jar"), entries.getValue("lib-b.aar").nestedPaths)

        val report = project.report()
        assertTrue("lib-a-1.0.jar\n  Kotlin 1.9.0, severity ERROR, status NEW" in report, report)
        assertTrue("  package org.inner: Kotlin 1.8.0, 1 classes\n  nested: libs/inner.jar" in report, report)
        listOf("new.jar", "plain.jar", "ignored-lib").forEach { assertFalse(it in report, it) }
        // Without a baseline every finding is NEW, so lib-a and fat.jar count. lib-b's WARNING
        // does not count under the policy in force.
        assertEquals(2, result!!.incompatibleCount)
    }

    @Test
    fun `only new or worsened unsuppressed findings within the policy fail the build`() {
        val project = kdriftProject(dir)
        var result: KDriftResult? = null
        project.kdrift().onResult { result = it }
        val baseline = File(dir, "baseline.json")
        // The comment line and blank line are skipped, leaving lib-b.aar suppressed.
        val suppressions = File(dir, "suppressions.txt").apply { writeText("# known\n\nlib-b.aar\n") }
        baseline.writeText(
            KDriftBaseline(
                "2026-01-01",
                listOf(BaselineEntry("lib-a-1.0.jar", "1.9.0", "WARNING", listOf()), BaselineEntry("fat.jar", "1.8.0", "ERROR", listOf()))
            ).toJson()
        )
        project.kdrift().apply {
            baselineFile.set(baseline)
            suppressionsFile.set(suppressions)
            failOnIncompatible.set(true)
        }
        // lib-a was baselined as WARNING and is now ERROR, so it is WORSENED and counts. fat.jar
        // matches its ERROR baseline and does not count. result is still set because the callback
        // runs before the exception.
        val failure = assertThrows(GradleException::class.java) { project.runTask("kdriftCheck") }
        assertTrue("lib-a-1.0.jar" in failure.message!! && "fat.jar" !in failure.message!!, failure.message)
        val report = project.report()
        listOf("status WORSENED", "status BASELINE", "status SUPPRESSED").forEach { assertTrue(it in report, report) }
        assertEquals(1, result!!.incompatibleCount)

        // Baselined as ERROR, lib-a no longer counts; the unsuppressed WARNING counts under STRICT only.
        baseline.writeText(baseline.readText().replace("WARNING", "ERROR"))
        // The replace rewrites only lib-a's entry, the one holding WARNING. lib-b is now NEW but
        // only a WARNING, so nothing counts and no exception is thrown.
        suppressions.writeText("")
        project.runTask("kdriftCheck")
        assertEquals(0, result!!.incompatibleCount)
        project.kdrift().policyMode.set("STRICT")
        val strictFailure = assertThrows(GradleException::class.java) { project.runTask("kdriftCheck") }
        assertTrue("lib-b.aar" in strictFailure.message!!, strictFailure.message)
    }

    @Test
    fun `onResult in a build script receives the result as JSON`() {
        writeLibs(dir)
        File(dir, "build.gradle").writeText(
            """
            apply plugin: 'java'
            apply plugin: 'io.github.velrerel.kdrift'
            dependencies { implementation files('libs/lib-a-1.0.jar', 'libs/plain.jar') }
            kdrift {
                projectKotlinVersion = '2.0.0'
                onResult { r -> project.ext.kdriftJson = r.toJson() }
            }
            """.trimIndent()
        )
        val project = ProjectBuilder.builder().withProjectDir(dir).build()
        project.apply { it.from("build.gradle") }
        project.runTask("kdriftCheck")

        val json = JsonSlurper().parseText(project.extensions.extraProperties["kdriftJson"] as String) as Map<*, *>
        // Two files are scanned, but plain.jar has no Kotlin and gets no entry. lib-a at 1.9.0 is
        // one major behind 2.0.0, making it the only error and the only counted finding.
        assertEquals(listOf(2, 1, 1), listOf("totalDependenciesScanned", "errorCount", "incompatibleCount").map { json[it] })
        assertTrue("Errors: 1, warnings: 0, incompatible: 1" in project.report())
    }

    @Test
    fun `kdriftBaseline writes the findings that a later kdriftCheck reports as BASELINE`() {
        val project = kdriftProject(dir)
        // Writes kdrift-baseline.json into the project folder, including lib-b's WARNING but not
        // the OK new.jar.
        project.runTask("kdriftBaseline")
        val written = File(dir, "kdrift-baseline.json")
        val baseline = KDriftBaseline.fromFile(written)!!
        assertEquals(
            listOf("fat.jar 1.8.0 ERROR [com.fat, org.deep, org.inner]", "lib-a-1.0.jar 1.9.0 ERROR [com.a]", "lib-b.aar 2.0.0 WARNING [com.b]"),
            baseline.entries.map { "${it.artifact} ${it.compiledWithKotlin} ${it.severity} ${it.packages}" }.sorted()
        )

        project.kdrift().baselineFile.set(written)
        project.kdrift().failOnIncompatible.set(true)
        // Every finding matches its baseline entry, so none counts and failOnIncompatible does not
        // stop the run.
        project.runTask("kdriftCheck")
        assertEquals(3, Regex("status BASELINE").findAll(project.report()).count())
        assertNull(Regex("status (NEW|WORSENED)").find(project.report()))
    }
}
