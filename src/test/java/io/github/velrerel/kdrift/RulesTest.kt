/*
 * Checks the grading and baseline rules directly: computeSeverity, classifyFinding and the
 * baseline's JSON round trip.
 */
package io.github.velrerel.kdrift

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class RulesTest {

    private fun v(text: String) = KotlinVersion.parse(text)

    @Test
    fun `computeSeverity grades by the major gap, then the minor gap within one major`() {
        val project = v("2.4.0")
        // Against project 2.4.0: 1.9.0 is one major behind and meets threshold 1. 1.0.0 is also
        // one major behind but misses threshold 2, and the minor rule needs the same major. 2.1.0
        // is three minors behind (WARNING), 2.2.0 only two, and 3.0.0 is newer.
        assertEquals(Severity.ERROR, KDriftTask.computeSeverity(project, v("1.9.0"), 1, null))
        assertEquals(Severity.OK, KDriftTask.computeSeverity(project, v("1.0.0"), 2, 1))
        assertEquals(Severity.WARNING, KDriftTask.computeSeverity(project, v("2.1.0"), 1, 3))
        assertEquals(Severity.OK, KDriftTask.computeSeverity(project, v("2.2.0"), 1, 3))
        assertEquals(Severity.OK, KDriftTask.computeSeverity(project, v("2.0.0"), 1, null))
        assertEquals(Severity.OK, KDriftTask.computeSeverity(project, v("3.0.0"), 1, 0))
    }

    @Test
    fun `classifyFinding matches the baseline by artifact and compares severities`() {
        val baseline = KDriftBaseline(
            "2026-01-01",
            listOf(BaselineEntry("a.jar", "1.9.0", "WARNING", listOf()), BaselineEntry("bad.jar", "1.9.0", "SEVERE", listOf()))
        )
        // NEW with no baseline, with no entry for the artifact, or with a stored severity such as
        // SEVERE that names no Severity. A higher current severity is WORSENED and an equal one is
        // BASELINE.
        assertEquals(BaselineStatus.NEW, classifyFinding("a.jar", Severity.ERROR, null))
        assertEquals(BaselineStatus.NEW, classifyFinding("other.jar", Severity.ERROR, baseline))
        assertEquals(BaselineStatus.NEW, classifyFinding("bad.jar", Severity.WARNING, baseline))
        assertEquals(BaselineStatus.WORSENED, classifyFinding("a.jar", Severity.ERROR, baseline))
        assertEquals(BaselineStatus.BASELINE, classifyFinding("a.jar", Severity.WARNING, baseline))
    }

    @Test
    fun `baseline JSON reads back what it wrote`() {
        val baseline = KDriftBaseline(
            "2026-12-12",
            listOf(
                BaselineEntry("lib-a-1.0.jar", "1.9.0", "ERROR", listOf("com.a", "org.b")),
                BaselineEntry("lib-b.aar", "2.0.0", "WARNING", listOf()),
            )
        )
        assertEquals(baseline, KDriftBaseline.fromJson(baseline.toJson()))
        // An empty date and an empty entry list survive the round trip as well.
        assertEquals(KDriftBaseline("", listOf()), KDriftBaseline.fromJson(KDriftBaseline("", listOf()).toJson()))
    }
}
