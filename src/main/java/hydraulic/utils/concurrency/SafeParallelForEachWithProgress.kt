package hydraulic.utils.concurrency

import dev.progress4j.api.ProgressReport
import java.nio.file.Path
import java.util.concurrent.locks.ReentrantLock
import java.util.function.Consumer
import java.util.stream.Stream
import kotlin.concurrent.withLock
import kotlin.io.path.name

/**
 * Executes the given task action on each element of this collection safely parallel, while respecting the given progress tracker.
 */
@JvmOverloads
fun <T> Collection<T>.safeParallelForEachWithProgress(tracker: ProgressReport.Tracker?, message: String? = null, action: Consumer<T>) {
    if (isEmpty()) return // Avoid unnecessary work

    // The total is the collection size, so the report counts one step per element.
    val report = ProgressReport.create(message, size)
    safeParallelStream().forEachWithProgress(tracker, report, action)
}

/**
 * Executes the given task action on each element of this stream, while respecting the given progress tracker.
 */
private fun <T> Stream<T>.forEachWithProgress(tracker: ProgressReport.Tracker?, baseReport: ProgressReport, action: Consumer<T>) {
    // Shortcut out
    if (tracker == null) return forEach(action)

    val lock = ReentrantLock()
    // Guarded by the lock; counts only actions that returned normally, so a throwing element never
    // advances the count.
    var completed = 0L
    var lastMessage: String? = null
    try {
        this.forEach {
            // Synchronize progress, as we need it to be sequential even when the work is parallel
            lock.withLock {
                // Report new progress
                var report = baseReport.withCompleted(completed)

                // If path type and no message, use the filename
                if (it is Path && baseReport.message == null)
                    report = report.withMessage(it.name)

                // Kept so the final report shows the last element's message, e.g. the last
                // processed filename.
                lastMessage = report.message
                // Reported before the action runs, so with parallel workers several elements can
                // show the same completed count.
                tracker.report(report)
            }

            // Process task
            action.accept(it)

            // Only increase counter at the end, as action might throw an exception
            // Synchronize counter, as we need it to be sequential even when the work is parallel
            lock.withLock { completed++ }
        }
    } finally {
        // Ensure the progress is always set to the maximum and preserve the message
        tracker.report(baseReport.withCompleted(baseReport.expectedTotal).withMessage(lastMessage))
    }
}
