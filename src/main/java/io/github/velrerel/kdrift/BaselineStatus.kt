package io.github.velrerel.kdrift

/**
 * Outcome of matching one artifact's finding against the baseline by artifact name.
 */
enum class BaselineStatus {
    NEW,         // Not in baseline
    WORSENED,    // Severity exceeds baseline
    BASELINE,    // Known, at or below baseline severity
}
