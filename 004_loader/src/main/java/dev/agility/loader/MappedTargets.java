/*
 * Loads agility.targets.properties from a mod jar and turns aliases into method or field targets.
 * Keys take the form alias.owner, alias.name, alias.descriptor and an optional alias.kind. A jar
 * without the file leaves the properties empty, so contains is false for every alias.
 */
package dev.agility.loader;

import dev.agility.api.transform.FieldTarget;
import dev.agility.api.transform.MethodTarget;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/// Reads target metadata embedded in a mod JAR.
final class MappedTargets {
    private final Properties properties = new Properties();

    /// Reads metadata from one JAR.
    ///
    /// @param mod selected mod
    /// @throws IOException when metadata cannot be read
    MappedTargets(ModDescriptor mod) throws IOException {
        // The jar is closed once loading ends; only the loaded properties are kept.
        try (JarFile jar = new JarFile(mod.jar().toFile())) {
            JarEntry entry = jar.getJarEntry("agility.targets.properties");
            if (entry != null) {
                try (InputStream input = jar.getInputStream(entry)) {
                    properties.load(input);
                }
            }
        }
    }

    /**
     * Presence depends on the owner key alone; the other keys are checked only when a target is
     * built.
     */
    boolean contains(String alias) {
        return properties.containsKey(alias + ".owner");
    }

    /**
     * A blank value counts as missing and throws, just like an absent key.
     */
    private String get(String alias, String field) {
        String value = properties.getProperty(alias + "." + field);
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Missing target " + alias + "." + field);
        }
        return value;
    }

    MethodTarget method(String alias) {
        // A missing kind counts as method, so field lookups need an explicit kind of field.
        if (!properties.getProperty(alias + ".kind", "method").equals("method")) {
            throw new IllegalArgumentException("Not a method: " + alias);
        }
        return new MethodTarget(
            get(alias, "owner"), get(alias, "name"), get(alias, "descriptor")
        );
    }

    FieldTarget field(String alias) {
        if (!properties.getProperty(alias + ".kind", "method").equals("field")) {
            throw new IllegalArgumentException("Not a field: " + alias);
        }
        return new FieldTarget(
            get(alias, "owner"), get(alias, "name"), get(alias, "descriptor")
        );
    }
}
