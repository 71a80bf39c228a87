// Stands in for the `gradle` command line, which this machine lacks; it is not part of the plugin.
// It evaluates a project folder's build.gradle in Gradle's ProjectBuilder (Gradle 8.10's runtime
// from the gradle-api jar), runs the actions of the named tasks in order, and exits non-zero with
// the message when a task fails.
package io.github.velrerel.kdrift.runner

import java.io.File
import kotlin.system.exitProcess
import org.gradle.testfixtures.ProjectBuilder

fun main(args: Array<String>) {
    // The first argument is the project folder, defaulting to the working directory; every later
    // argument is a task name, run in the given order.
    val projectDir = File(args.firstOrNull() ?: ".").absoluteFile
    val status = try {
        val project = ProjectBuilder.builder().withProjectDir(projectDir).build()
        project.apply { it.from(File(projectDir, "build.gradle")) }
        for (name in args.drop(1)) {
            val task = project.tasks.getByName(name)
            println("> Task :$name")
            // Only the task's own actions run. Tasks it depends on are not executed first.
            task.actions.forEach { it.execute(task) }
        }
        0
    } catch (e: Exception) {
        // Prints the message of every cause in the chain, so a wrapped script error still shows
        // its innermost message.
        System.err.println("FAILURE: " + generateSequence<Throwable>(e) { it.cause }.joinToString("\n  ") { "${it.message}" })
        1
    }
    // A JVM that used ProjectBuilder does not end by itself.
    exitProcess(status)
}
