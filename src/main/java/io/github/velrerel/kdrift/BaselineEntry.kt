/*
 * One artifact's recorded state, with severity stored as a Severity constant's name.
 */
package io.github.velrerel.kdrift

data class BaselineEntry(
    val artifact: String,
    val compiledWithKotlin: String,
    val severity: String,
    val packages: List<String>,
)
