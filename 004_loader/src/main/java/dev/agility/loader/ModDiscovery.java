/*
 * Scans a directory for mod jars, reads each jar's descriptor, and keeps only the mods meant for
 * the requested environment. It then checks for duplicate ids, required and optional version
 * ranges, and declared conflicts. A depth-first walk produces an immutable load order in which
 * every mod follows all mods it depends on. `dependencies` defines the edge set as direct
 * dependencies plus optional ones that are installed. `ModLayer` calls it too, so both classes
 * build the same graph.
 */
package dev.agility.loader;

import dev.agility.api.Environment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/** Reads the metadata of every mod jar, then resolves one global load order. */
final class ModDiscovery {
    private ModDiscovery() {
    }

    /**
     * Delegates with a fixed default game version string and, through the next overload, the
     * client environment.
     */
    static List<ModDescriptor> discover(Path directory) throws IOException {
        return discover(directory, MinecraftAdapter.VERSION);
    }

    static List<ModDescriptor> discover(Path directory, String minecraftVersion) throws IOException {
        return discover(directory, minecraftVersion, Environment.CLIENT);
    }

    static List<ModDescriptor> discover(Path directory, String minecraftVersion, Environment environment)
            throws IOException {
        // Creating the directory first lets a fresh setup without a mods folder produce an empty
        // list instead of making `Files.list` fail.
        Files.createDirectories(directory);
        List<ModDescriptor> descriptors = new ArrayList<>();
        try (Stream<Path> files = Files.list(directory)) {
            // Sorting by path makes the order independent of how the file system lists entries.
            // That order decides which jar is reported first in a duplicate-id error and how
            // unrelated mods are ordered.
            for (Path jar : files
                    .filter(Files::isRegularFile)
                    .filter(candidate -> candidate.getFileName().toString().endsWith(".jar"))
                    .sorted()
                    .toList()) {
                // A jar whose metadata cannot be read throws here and aborts discovery for all
                // mods.
                ModDescriptor descriptor = ModDescriptor.read(jar, minecraftVersion);
                if (descriptor.runsOn(environment)) {
                    descriptors.add(descriptor);
                } else {
                    // Skipped mods never reach `resolve`, so a remaining mod that requires one of
                    // them fails later as requiring a missing mod.
                    System.out.println("[Agility] Skipping " + descriptor.environment() + " mod "
                            + descriptor.id() + " on the " + environment.name().toLowerCase(Locale.ROOT));
                }
            }
        }
        return resolve(descriptors);
    }

    static List<ModDescriptor> resolve(List<ModDescriptor> descriptors) throws IOException {
        Map<String, ModDescriptor> byId = new LinkedHashMap<>();
        for (ModDescriptor descriptor : descriptors) {
            // `putIfAbsent` keeps the first descriptor and returns it on a repeat, so the error
            // names the earlier jar in sorted order and then the later one.
            if (byId.putIfAbsent(descriptor.id(), descriptor) != null) {
                throw new IOException("Duplicate mod id: " + descriptor.id() + " in "
                        + byId.get(descriptor.id()).jar() + " and " + descriptor.jar()
                        + "; install one version per mod");
            }
        }
        // All version and conflict checks run before ordering starts, so a range error is reported
        // even when the graph also contains a cycle.
        for (ModDescriptor mod : descriptors) {
            for (Dependency dependency : mod.required()) {
                checkVersion(mod, dependency, byId, true);
            }
            for (Dependency dependency : mod.optional()) {
                checkVersion(mod, dependency, byId, false);
            }
            for (Dependency conflict : mod.conflicts()) {
                ModDescriptor installed = byId.get(conflict.id());
                // A conflict is fatal only when the conflicting mod is installed and its version
                // falls inside the declared range; an installed version outside the range is
                // accepted.
                if (installed != null && conflict.range().matches(installed.version())) {
                    throw new IOException(mod.id() + " conflicts with " + installed.id()
                            + " " + installed.version() + " (" + conflict.constraint() + ")");
                }
            }
        }

        List<ModDescriptor> ordered = new ArrayList<>();
        // `active` holds the ids on the current depth-first path, in insertion order, so a cycle
        // message can print the path. `complete` marks mods that are already placed, so shared
        // dependencies are emitted once.
        Set<String> active = new LinkedHashSet<>();
        Set<String> complete = new HashSet<>();
        for (ModDescriptor descriptor : descriptors) {
            visit(descriptor, byId, active, complete, ordered);
        }
        return List.copyOf(ordered);
    }

    private static void visit(ModDescriptor descriptor, Map<String, ModDescriptor> byId, Set<String> active,
            Set<String> complete, List<ModDescriptor> ordered) throws IOException {
        if (complete.contains(descriptor.id())) {
            return;
        }
        // A failed add means the id is already on the current path. For example, if a depends on b
        // and b depends on a, visiting a adds a, visiting b adds b, and revisiting a fails, giving
        // "Dependency cycle: a -> b -> a".
        if (!active.add(descriptor.id())) {
            throw new IOException("Dependency cycle: " + String.join(" -> ", active)
                    + " -> " + descriptor.id());
        }
        for (String dependencyId : dependencies(descriptor, byId)) {
            ModDescriptor dependency = byId.get(dependencyId);
            if (dependency == null) {
                // This covers ids in `depends()` that have no installed mod; optional ids reach
                // this loop only when they are present in the map.
                throw new IOException(descriptor.id() + " requires missing mod " + dependencyId);
            }
            visit(dependency, byId, active, complete, ordered);
        }
        // The mod is appended only after all its dependencies have been visited, which makes the
        // result post-order: dependencies come first.
        active.remove(descriptor.id());
        complete.add(descriptor.id());
        ordered.add(descriptor);
    }

    /**
     * The map is typed with a wildcard so both the descriptor map here and `ModLayer`'s loader map
     * can serve as the availability check. An optional dependency becomes an edge only when its id
     * is a key in that map.
     */
    static List<String> dependencies(ModDescriptor descriptor, Map<String, ?> availableById) {
        List<String> dependencies = new ArrayList<>(descriptor.depends());
        for (Dependency dependency : descriptor.optional()) {
            if (availableById.containsKey(dependency.id())) {
                dependencies.add(dependency.id());
            }
        }
        return List.copyOf(dependencies);
    }

    /**
     * A missing required mod throws, while a missing optional mod is ignored. An installed mod
     * whose version is outside the range throws in both cases.
     */
    private static void checkVersion(ModDescriptor mod, Dependency dependency,
            Map<String, ModDescriptor> known, boolean required) throws IOException {
        ModDescriptor installed = known.get(dependency.id());
        if (installed == null) {
            if (required) {
                throw new IOException(mod.id() + " requires missing mod " + dependency);
            }
            return;
        }
        if (!dependency.range().matches(installed.version())) {
            throw new IOException(mod.id() + " requires " + dependency
                    + ", installed " + installed.version());
        }
    }
}
