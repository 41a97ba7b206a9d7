package hydraulic.utils.modules

import java.io.File

/**
 * A [ClassLoader] that doesn't delegate directly to its parent but instead to its grandparent, except for
 * classes from allowed JARs or with allowed class name prefixes, which are still taken from the parent.
 */
class FilteringClassLoader(
    parent: ClassLoader,
    private val allowedJARNames: Set<String>,
    private val allowedClassNamePrefixes: Set<String> = emptySet(),
    name: String? = "FilteringClassLoader"
) : ClassLoader(name, parent) {
    companion object {
        init {
            // Lets the JVM use a lock per class name instead of locking this loader, which
            // getClassLoadingLock relies on.
            registerAsParallelCapable()
        }

        /**
         * Extracts the name of the main part of the JAR file name. I.e. without version
         * numbers and suffixes, and then checks if it's contained in the given set of names.
         */
        fun testClassPathEntry(element: File, against: Set<String>): Boolean {
            val name = element.name
            // Keeps leading dash-separated segments that start with a letter, e.g.
            // "foo-bar-1.2.3.jar" gives "foo-bar".
            val mainNameSegments = name.split('-').takeWhile { it.firstOrNull()?.isLetter() == true }
            val mainName = mainNameSegments.joinToString("-").removeSuffix(".jar")
            // Compares the whole file name, so a "main" directory always matches regardless of the
            // allowed set.
            return element.name == "main" || mainName in against
        }
    }

    private val skipLevel = parent.parent

    override fun loadClass(name: String, resolve: Boolean): Class<*> {
        synchronized(getClassLoadingLock(name)) {
            // First, check if the class has already been loaded
            val c = findLoadedClass(name)
            if (c == null) {
                // Then check if the parent already has it loaded, to see if we should interfere
                val classFromParent = parent.loadClass(name)
                if (matchesAllowedJARNames(classFromParent)) return classFromParent
                if (matchesAllowedClassNamePrefixes(name)) return classFromParent

                // If no filters matched, skip the parent and just forward the request to its parent
                return skipLevel.loadClass(name)
            }
            if (resolve) {
                resolveClass(c)
            }
            return c
        }
    }

    private fun matchesAllowedClassNamePrefixes(name: String): Boolean = allowedClassNamePrefixes.any { name.startsWith(it) }

    private fun matchesAllowedJARNames(classFromParent: Class<*>): Boolean {
        classFromParent.protectionDomain.codeSource?.let {
            // Only file URLs can be mapped to a JAR name; other code sources never match.
            val location = it.location.toURI()
            if ((location.scheme == "file") && testClassPathEntry(File(location.path), allowedJARNames))
                return true
        }
        return false
    }
}
