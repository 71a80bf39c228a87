package io.github.velrerel.kdrift

/**
 * How far an artifact's Kotlin lags behind the project's. Declared from mildest to worst:
 * classifyFinding compares severities by this order.
 */
enum class Severity {
    /**
     * KDriftTask compares severities with >=, so OK must stay lowest.
     */
    OK,
    WARNING,
    ERROR,
}
