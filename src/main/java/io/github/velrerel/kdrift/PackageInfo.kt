package io.github.velrerel.kdrift

/**
 * One package prefix of an artifact: the oldest Kotlin version among its classes, how many
 * classes it holds and up to three of their names.
 */
data class PackageInfo(
    val version: KotlinVersion,
    val classCount: Int,
    val sampleClasses: List<String>,
)
