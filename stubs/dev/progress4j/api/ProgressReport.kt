// Stand-in for the progress4j API, which no package registry here serves: only the members this project calls.
package dev.progress4j.api

/** An immutable report of progress: how many of the expected total units are completed, with an optional message. */
interface ProgressReport {
    val message: String?
    val completed: Long
    val expectedTotal: Long

    fun withCompleted(completed: Long): ProgressReport
    fun withMessage(message: String?): ProgressReport

    /** Receives the reports of a task in progress. */
    fun interface Tracker {
        fun report(report: ProgressReport)
    }

    companion object {
        /** A report with nothing completed yet. */
        fun create(message: String?, expectedTotal: Int): ProgressReport = Report(message, 0, expectedTotal.toLong())
    }
}

private data class Report(override val message: String?, override val completed: Long, override val expectedTotal: Long) : ProgressReport {
    override fun withCompleted(completed: Long): ProgressReport = copy(completed = completed)
    override fun withMessage(message: String?): ProgressReport = copy(message = message)
}
