package hydraulic.utils.concurrency

import java.util.stream.Stream

/**
 * Returns a parallel stream over a copy of this collection's elements, so that changes to the collection while the
 * stream runs can't disturb it, and the work splits evenly between threads whatever this collection's own spliterator does.
 */
internal fun <T> Collection<T>.safeParallelStream(): Stream<T> = toList().parallelStream()
