/*
 * Each argument path's size is printed on parallel threads, and the tracker prints a line for
 * every progress report as completed/total with the message. Three class names are then loaded
 * through a FilteringClassLoader built over the loader of FilteringClassLoader itself, and each
 * result is printed.
 */
import dev.progress4j.api.ProgressReport
import hydraulic.utils.concurrency.safeParallelForEachWithProgress
import hydraulic.utils.modules.FilteringClassLoader
import java.nio.file.Path
import kotlin.io.path.fileSize

/** Prints the size of each file given, with progress, then where a [FilteringClassLoader] takes three classes from. */
fun main(args: Array<String>) {
    val tracker = ProgressReport.Tracker { println("${it.completed}/${it.expectedTotal} ${it.message}") }
    args.map { Path.of(it) }.safeParallelForEachWithProgress(tracker) { println("$it: ${it.fileSize()} bytes") }

    val own = FilteringClassLoader::class.java.classLoader
    val loader = FilteringClassLoader(own, setOf("kotlin-stdlib"), setOf("hydraulic."))
    for (name in listOf("kotlin.Unit", "hydraulic.utils.modules.FilteringClassLoader", "org.jetbrains.annotations.NotNull")) {
        val from = try {
            // A class defined by the loader that loaded FilteringClassLoader counts as coming from
            // the parent, and a class from any other defining loader is printed as grandparent.
            if (loader.loadClass(name).classLoader === own) "parent" else "grandparent"
        } catch (e: ClassNotFoundException) {
            "not found"
        }
        println("$name: $from")
    }
}
