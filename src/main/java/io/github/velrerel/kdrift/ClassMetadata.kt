package io.github.velrerel.kdrift

/**
 * Metadata extracted from a single .class file.
 */
data class ClassMetadata(
    val className: String,
    val version: KotlinVersion,
    val nestedPath: String? = null  // non-null for .class files found inside nested JARs/AARs
)
