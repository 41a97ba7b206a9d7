/*
 * Checks safeParallelForEachWithProgress with a tracker that records every ProgressReport and an
 * action that records every element it receives. Together the tests expect one report per element
 * plus a closing one, a given message in place of each element's name, no reports for an empty
 * collection, and failures passed on to the caller. Each element present when the call starts
 * should be processed exactly once.
 */
package hydraulic.utils.concurrency

import dev.progress4j.api.ProgressReport
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.nio.file.Path
import java.util.Collections

class SafeParallelForEachWithProgressTest {
    /**
     * These lists are synchronized because the tracker and the action may run on several threads.
     * JUnit's default lifecycle gives each test a fresh instance, so every test starts with empty
     * lists.
     */
    private val reports = Collections.synchronizedList(mutableListOf<ProgressReport>())
    private val tracker = ProgressReport.Tracker { reports += it }
    private val done = Collections.synchronizedList(mutableListOf<Any>())

    @Test
    fun `names each path and ends at the total with the last message`() {
        val paths = listOf("a.txt", "b.txt", "c.txt").map { Path.of("dir", it) }
        paths.safeParallelForEachWithProgress(tracker) { done.add(it) }
        assertEquals(paths.toSet(), done.toSet())
        assertEquals(3, done.size)
        // The messages are file names alone, such as a.txt rather than dir/a.txt.
        assertEquals(setOf("a.txt", "b.txt", "c.txt"), reports.dropLast(1).map { it.message }.toSet())
        val last = reports.last()
        assertEquals(3L to 3L, last.completed to last.expectedTotal)
        // With four reports, reports[2] is the last one before the closing report, so the closing
        // report is expected to repeat that message.
        assertEquals(reports[2].message, last.message)
    }

    @Test
    fun `keeps a given message, runs without a tracker and skips an empty collection`() {
        listOf(1, 2).safeParallelForEachWithProgress(tracker, "Working") {}
        // Two elements give three reports.
        assertEquals(listOf("Working", "Working", "Working"), reports.map { it.message })
        listOf(1, 2).safeParallelForEachWithProgress(null) { done.add(it) }
        assertEquals(setOf(1, 2), done.toSet())
        reports.clear()
        emptyList<Int>().safeParallelForEachWithProgress(tracker) { done.add(it) }
        assertEquals(0, reports.size)
        // The list still holds the two elements from the run without a tracker, so a size of 2
        // shows the action never ran on the empty list.
        assertEquals(2, done.size)
    }

    @Test
    fun `passes a failure on and still reports the total`() {
        assertThrows<IllegalStateException> { listOf(1).safeParallelForEachWithProgress(tracker) { error("failed") } }
        // The closing report still arrives after the action throws, with completed at 1 for the
        // single element.
        assertEquals(1L, reports.last().completed)
    }

    @Test
    fun `processes each original element once while the action adds to the collection`() {
        val source = ArrayList((1..100).toList())
        source.safeParallelForEachWithProgress(tracker) {
            done.add(it)
            // ArrayList is not thread-safe, so each parallel addition to source locks on it.
            synchronized(source) { source += it + 100 }
        }
        // Only 1..100 may appear, each once. The additions 101..200 must not be processed, and the
        // cast is needed because done holds Any.
        assertEquals((1..100).toList(), done.sortedBy { it as Int })
    }
}
