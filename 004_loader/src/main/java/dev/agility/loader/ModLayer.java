/*
 * Creates one class loader per mod, following the given order. Each loader defines only the
 * classes found in its own jar. It hands classes owned by its dependencies, direct or transitive,
 * to the loader that owns them, and sends everything else to the loader of `ModLayer`. The list
 * must already be in dependency order, as `ModDiscovery.resolve` returns it, because each mod
 * looks up the loaders already built for its dependencies. Jars that bundle runtime or API classes
 * are rejected while indexing. A class name reachable through two different loaders is rejected
 * when the visibility map is built. Closing the layer closes every loader, and a failed
 * construction closes whatever it had already built.
 */
package dev.agility.loader;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/** Per-mod class loaders that see other mods' classes only through declared dependencies. */
final class ModLayer implements AutoCloseable {
    /**
     * Insertion-ordered map from mod id to loader. It is also passed to
     * `ModDiscovery.dependencies`, so an optional dependency counts only if its loader was built
     * earlier in the list.
     */
    private final Map<String, IsolatedLoader> loaders = new LinkedHashMap<>();

    ModLayer(List<ModDescriptor> descriptors) throws IOException {
        try {
            for (ModDescriptor descriptor : descriptors) {
                List<IsolatedLoader> dependencies = new ArrayList<>();
                for (String dependency : ModDiscovery.dependencies(descriptor, loaders)) {
                    IsolatedLoader loader = loaders.get(dependency);
                    // A direct dependency with no loader yet means the input was not
                    // dependency-ordered.
                    if (loader == null) {
                        throw new IOException("Dependencies must be resolved before " + descriptor.id());
                    }
                    dependencies.add(loader);
                }
                Set<String> owned = index(descriptor.jar());
                // `&&` binds tighter than `||`, so the entrypoint must always be owned by the jar,
                // while the bootstrap class is checked only when one is declared.
                if (!owned.contains(descriptor.entrypoint())
                        || !descriptor.bootstrap().isEmpty() && !owned.contains(descriptor.bootstrap())) {
                    throw new IOException(descriptor.id() + ": entrypoint/bootstrap class is missing from its JAR");
                }
                IsolatedLoader loader = new IsolatedLoader(descriptor.id(), descriptor.jar(), owned, dependencies);
                loaders.put(descriptor.id(), loader);
            }
        } catch (IOException | RuntimeException failure) {
            // Loaders created before the failure are closed before the original exception is
            // rethrown. Any close failure is attached to it as suppressed, so the first cause
            // stays the reported one.
            try {
                close();
            } catch (IOException closeFailure) {
                failure.addSuppressed(closeFailure);
            }
            throw failure;
        }
    }

    /**
     * Returns null for an id that has no loader in this layer.
     */
    ClassLoader loader(String id) {
        return loaders.get(id);
    }

    /**
     * Returns the dotted binary names of every class this jar may define, for example
     * "a/b/C$D.class" becomes "a.b.C$D".
     */
    private static Set<String> index(Path jar) throws IOException {
        Set<String> classes = new HashSet<>();
        try (JarFile file = new JarFile(jar.toFile())) {
            // A manifest Class-Path and a jar index can both lead a `URLClassLoader` to classes
            // outside this jar, which the ownership index would not cover, so both are refused.
            if (file.getManifest() != null
                    && file.getManifest().getMainAttributes().getValue("Class-Path") != null) {
                throw new IOException(jar + ": manifest Class-Path is unsupported; declare Agility dependencies");
            }
            if (file.getJarEntry("META-INF/INDEX.LIST") != null) {
                throw new IOException(jar + ": external JAR indexes are unsupported");
            }
            for (JarEntry entry : file.stream()
                    .filter(candidate -> candidate.getName().endsWith(".class"))
                    .toList()) {
                String resource = entry.getName();
                // Versioned entries count only in a multi-release jar. Splitting into at most four
                // parts turns "META-INF/versions/17/a/B.class" into ["META-INF", "versions", "17",
                // "a/B.class"]. Versions below 9 or above the running feature version are skipped,
                // and the rest becomes "a/B.class". A non-numeric version segment aborts with an
                // error.
                if (resource.startsWith("META-INF/versions/")) {
                    if (!file.isMultiRelease()) {
                        continue;
                    }
                    String[] parts = resource.split("/", 4);
                    try {
                        if (parts.length != 4 || Integer.parseInt(parts[2]) < 9
                                || Integer.parseInt(parts[2]) > Runtime.version().feature()) {
                            continue;
                        }
                    } catch (NumberFormatException exception) {
                        throw new IOException("Invalid multi-release class: " + resource, exception);
                    }
                    resource = parts[3];
                }
                if (resource.equals("module-info.class")) {
                    continue;
                }
                // Removes the six characters of ".class" and converts path separators to dots.
                String name = resource.substring(0, resource.length() - 6).replace('/', '.');
                // `loadClass` defines owned names locally without asking the parent first. A
                // bundled class under a reserved prefix, or one the parent loader can already
                // find, would therefore produce a second copy beside the runtime's, so such jars
                // are refused.
                if (name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("jdk.")
                        || name.startsWith("sun.") || name.startsWith("dev.agility.api.")
                        || name.startsWith("dev.agility.loader.") || name.startsWith("dev.agility.bridge.")
                        || name.startsWith("net.minecraft.")
                        || ModLayer.class.getClassLoader().getResource(resource) != null) {
                    throw new IOException(jar.getFileName() + " bundles a reserved/runtime class: "
                            + name + ". Compile against the API; relocate bundled libraries that collide with the runtime.");
                }
                classes.add(name);
            }
        }
        return Set.copyOf(classes);
    }

    @Override
    public void close() throws IOException {
        IOException failure = null;
        // Every loader is closed even after one fails; the first failure is thrown, and later ones
        // are added to it as suppressed.
        for (IsolatedLoader loader : loaders.values()) {
            try {
                loader.close();
            } catch (IOException exception) {
                if (failure == null) {
                    failure = exception;
                } else {
                    failure.addSuppressed(exception);
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    private static final class IsolatedLoader extends URLClassLoader {
        private final List<IsolatedLoader> dependencies;
        /**
         * Maps each class name this mod may load to the loader that defines it. It covers the
         * mod's own classes plus every class visible to its dependencies, transitively.
         */
        private final Map<String, IsolatedLoader> visible;

        IsolatedLoader(String id, Path jar, Set<String> owned, List<IsolatedLoader> dependencies)
                throws IOException {
            // The visibility map is computed before the superclass constructor runs, so an
            // ambiguity throws before any `URLClassLoader` is created.
            this(id, jar, owned, dependencies, visibility(id, owned, dependencies));
        }

        private IsolatedLoader(String id, Path jar, Set<String> owned,
                List<IsolatedLoader> dependencies, Map<String, IsolatedLoader> visible) throws IOException {
            super("agility/" + id, new URL[]{jar.toUri().toURL()},
                    ModLayer.class.getClassLoader());
            this.dependencies = List.copyOf(dependencies);
            // The mod's own classes are added last. `visibility` has already thrown if a
            // dependency exposes any of these names, so no entry is overwritten.
            for (String name : owned) {
                visible.put(name, this);
            }
            this.visible = Map.copyOf(visible);
        }

        /**
         * The same class arriving through two paths is allowed when both map to the same loader.
         * For example, if D depends on A and B and both depend on C, C's classes appear twice with
         * C's loader and pass. Two distinct loaders for one name, or a dependency exposing a name
         * the mod owns, throw.
         */
        private static Map<String, IsolatedLoader> visibility(String id, Set<String> owned,
                List<IsolatedLoader> dependencies) throws IOException {
            Map<String, IsolatedLoader> visible = new LinkedHashMap<>();
            for (IsolatedLoader dependency : dependencies) {
                for (Map.Entry<String, IsolatedLoader> entry : dependency.visible.entrySet()) {
                    IsolatedLoader previous = visible.putIfAbsent(entry.getKey(), entry.getValue());
                    if (owned.contains(entry.getKey()) || previous != null && previous != entry.getValue()) {
                        throw new IOException("Ambiguous class " + entry.getKey()
                                + " visible to " + id + "; relocate the duplicate library or remove the conflicting dependency");
                    }
                }
            }
            return visible;
        }

        @Override
        protected Class<?> loadClass(String name, boolean link) throws ClassNotFoundException {
            // Locking per class name keeps `findLoadedClass` and `defineClass` from racing when
            // two threads request the same class.
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                if (loaded == null) {
                    // Owned names are defined from this jar, names owned by a dependency are
                    // delegated to the defining loader, and all other names go to the parent
                    // loader.
                    IsolatedLoader source = visible.get(name);
                    if (source == this) {
                        loaded = findClass(name);
                    } else if (source != null) {
                        loaded = source.loadClass(name);
                    } else {
                        loaded = getParent().loadClass(name);
                    }
                }
                // Linking is applied on every path, including classes returned by another loader
                // or already loaded.
                if (link) {
                    resolveClass(loaded);
                }
                return loaded;
            }
        }

        /**
         * Collects matches from this jar first, then from each dependency depth-first. The set
         * drops the duplicate URLs that reach it through shared dependencies.
         */
        private void resources(String name, Set<URL> found) {
            URL own = findResource(name);
            if (own != null) {
                found.add(own);
            }
            for (IsolatedLoader dependency : dependencies) {
                dependency.resources(name, found);
            }
        }

        @Override
        public URL getResource(String name) {
            Set<URL> found = new LinkedHashSet<>();
            resources(name, found);
            // A resource from the mod's own jar or its dependencies wins over the parent's. The
            // parent is consulted only when none of them has the resource.
            return found.isEmpty() ? getParent().getResource(name) : found.iterator().next();
        }

        @Override
        public Enumeration<URL> getResources(String name) throws IOException {
            Set<URL> found = new LinkedHashSet<>();
            resources(name, found);
            // Parent results are appended after the mod's own and dependency results.
            found.addAll(Collections.list(getParent().getResources(name)));
            return Collections.enumeration(found);
        }
    }
}
