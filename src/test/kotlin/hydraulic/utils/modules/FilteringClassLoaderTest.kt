/*
 * Checks FilteringClassLoader built over the test's own class loader. An allowed class must come
 * back as the very Class object already loaded, while other classes go to the loader above and
 * fail there. The second test calls testClassPathEntry directly with file names to fix which JAR
 * and directory names count as a match.
 */
package hydraulic.utils.modules

import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit.SECONDS

class FilteringClassLoaderTest {
    @Test
    fun `loads allowed classes from the parent and all others from the grandparent`() {
        val loader = FilteringClassLoader(javaClass.classLoader, setOf("kotlin-stdlib"), setOf("hydraulic."))
        // assertSame shows that the loader returns the parent's own Class object instead of
        // defining a second copy.
        assertSame(Unit::class.java, loader.loadClass("kotlin.Unit"))
        assertSame(FilteringClassLoader::class.java, loader.loadClass(FilteringClassLoader::class.java.name))
        // Only the parent has JUnit, and the grandparent is asked for it.
        assertThrows<ClassNotFoundException> { loader.loadClass(Test::class.java.name) }
        // A name under an allowed prefix still throws if no such class exists.
        assertThrows<ClassNotFoundException> { loader.loadClass("hydraulic.NoSuchClass") }
        // Being parallel capable, even the first loader locks per class name and not on itself.
        synchronized(loader) {
            // The main thread holds the loader's monitor while another thread loads. If loading
            // locked on the loader, that thread would block and get would time out after nine
            // seconds.
            assertSame(Unit::class.java, CompletableFuture.supplyAsync { loader.loadClass("kotlin.Unit") }.get(9, SECONDS))
        }
    }

    @Test
    fun `matches the main name of a JAR or a main directory`() {
        val names = setOf("kotlin-stdlib", "kotlin")
        // The version after the last hyphen is ignored, so kotlin-stdlib-2.2.21.jar matches.
        assertTrue(FilteringClassLoader.testClassPathEntry(File("lib/kotlin-stdlib-2.2.21.jar"), names))
        assertTrue(FilteringClassLoader.testClassPathEntry(File("kotlin-stdlib.jar"), names))
        // A directory named main matches even when no names are given.
        assertTrue(FilteringClassLoader.testClassPathEntry(File("build/main"), emptySet()))
        assertFalse(FilteringClassLoader.testClassPathEntry(File("annotations-13.0.jar"), names))
        // A doubled hyphen still yields a match.
        assertTrue(FilteringClassLoader.testClassPathEntry(File("kotlin--stdlib-9.jar"), names))
        // A leading hyphen yields no match, even though kotlin follows it.
        assertFalse(FilteringClassLoader.testClassPathEntry(File("-kotlin.jar"), names))
    }
}
