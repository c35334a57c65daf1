/*
 * One entry of a mod's depends, optional or conflicts list: a mod id and the version range it
 * accepts. parse reads a comma-separated list such as "core >=1.2 <2, util", where an entry
 * without a constraint accepts any version.
 */
package dev.agility.loader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

record Dependency(String id, String constraint, VersionRange range) {
    static List<Dependency> parse(String value) throws IOException {
        if (value.isBlank()) {
            return List.of();
        }
        List<Dependency> dependencies = new ArrayList<>();
        for (String entry : value.split(",", -1)) {
            String[] parts = entry.trim().split("\\s+", 2);
            ModDescriptor.checkId(parts[0]);
            String constraint = parts.length == 1 ? "*" : parts[1];
            try {
                dependencies.add(new Dependency(parts[0], constraint, VersionRange.parse(constraint)));
            } catch (IllegalArgumentException exception) {
                throw new IOException("Invalid version range for " + parts[0] + ": " + constraint, exception);
            }
        }
        return List.copyOf(dependencies);
    }

    @Override
    public String toString() {
        return id + " " + constraint;
    }
}
