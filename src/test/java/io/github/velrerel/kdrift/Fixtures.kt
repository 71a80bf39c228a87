package io.github.velrerel.kdrift

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Opcodes

/** A class file entry; with an mv it carries the kotlin.Metadata annotation. */
fun classEntry(name: String, vararg mv: Int): Pair<String, ByteArray> {
    // With no flags, no frames or max sizes are computed; these classes have no methods that would
    // need them.
    val writer = ClassWriter(0)
    writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, name, null, "java/lang/Object", null)
    // mv is written as an int array, the form MetadataScanner reads. With no mv, this is a plain
    // Java class.
    if (mv.isNotEmpty()) writer.visitAnnotation("Lkotlin/Metadata;", true).apply { visit("mv", mv); visitEnd() }
    writer.visitEnd()
    return "$name.class" to writer.toByteArray()
}

fun zipOf(vararg entries: Pair<String, ByteArray>): ByteArray {
    val out = ByteArrayOutputStream()
    ZipOutputStream(out).use { zip ->
        entries.forEach { (name, bytes) -> zip.putNextEntry(ZipEntry(name)); zip.write(bytes) }
    }
    return out.toByteArray()
}

/** Writes the test's dependency archives into dir/libs; with project Kotlin 2.4.0 and thresholds 1 and 3. */
fun writeLibs(dir: File): List<File> {
    val libs = File(dir, "libs").apply { mkdirs() }
    // Against 2.4.0 with thresholds 1 and 3: lib-a 1.9.0 is a major gap of 1, so ERROR. lib-b
    // 2.0.0 is a minor gap of 4, so WARNING. In fat.jar the nested 1.8.0 class outweighs its 2.4.0
    // ones. new.jar 2.5.0 is newer.
    val archives = mapOf(
        "lib-a-1.0.jar" to zipOf(classEntry("com/a/core/A", 1, 9, 0)),                    // ERROR
        "lib-b.aar" to zipOf("classes.jar" to zipOf(classEntry("com/b/B", 2, 0, 0))),      // WARNING
        "fat.jar" to zipOf(                                                                // ERROR, nested
            classEntry("com/fat/Main", 2, 4, 0),
            classEntry("com/fat/Util", 2, 4, 0),
            "libs/inner.jar" to zipOf(
                classEntry("org/inner/X", 1, 8, 0),
                "deep.jar" to zipOf(classEntry("org/deep/Y", 2, 4, 0)),
            ),
        ),
        "new.jar" to zipOf(classEntry("com/n/N", 2, 5, 0)),                                // OK
        "plain.jar" to zipOf(classEntry("com/plain/P")),                                   // no Kotlin
        "ignored-lib-1.0.jar" to zipOf(classEntry("com/i/I", 1, 0, 0)),                    // ignored
    )
    // mapOf keeps insertion order, so the files come back in the order listed.
    return archives.map { (name, bytes) -> File(libs, name).apply { writeBytes(bytes) } }
}

/** A java project that applies kdrift by id and depends on [writeLibs]' archives. */
fun kdriftProject(dir: File): Project {
    val project = ProjectBuilder.builder().withProjectDir(dir).build()
    project.pluginManager.apply("java")
    project.pluginManager.apply("io.github.velrerel.kdrift")
    project.dependencies.add("implementation", project.files(writeLibs(dir)))
    project.extensions.getByType(KDriftExtension::class.java).apply {
        projectKotlinVersion.set("2.4.0")
        minorVersionGapThreshold.set(3)
        ignoredDependencies.add("com.example:ignored-lib")
    }
    return project
}

/** Runs a task's actions, as the gradle command line does after its dependencies. */
fun Project.runTask(name: String) {
    val task = tasks.getByName(name)
    // Dependencies of the task are not run first.
    task.actions.forEach { it.execute(task) }
}

fun Project.report(): String = layout.buildDirectory.file("reports/kdrift/report.txt").get().asFile.readText()
