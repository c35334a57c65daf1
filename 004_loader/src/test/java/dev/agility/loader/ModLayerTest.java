/*
 * Mod isolation: jars that would reach beyond their own classes are refused.
 */
package dev.agility.loader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Checks that building a ModLayer from one mod jar fails with an IOException naming the reason,
 * for each way a jar can reach past its own classes. A helper writes bad.jar into the temporary
 * folder and asserts the refusal, and the test calls it once per case. Each call overwrites the
 * same jar path, so every case sees only its own entries.
 */
class ModLayerTest {
    @TempDir
    Path mods;

    /**
     * The constructor itself must throw, with the descriptor naming mods.bad.Main as the
     * entrypoint. Only a substring of the message is compared.
     */
    private void refused(Manifest manifest, Map<String, byte[]> entries, String message) throws IOException {
        Jars.write(mods.resolve("bad.jar"), manifest, entries);
        IOException error = assertThrows(IOException.class, () -> new ModLayer(List.of(
                new ModDescriptor("bad", "1.0.0", "mods.bad.Main", List.of(), mods.resolve("bad.jar")))));
        // Passing the actual message as the failure text shows what was thrown when the expected
        // phrase is absent.
        assertTrue(error.getMessage().contains(message), error.getMessage());
    }

    @Test
    void refusesJarsReachingBeyondTheirClasses() throws IOException {
        Map<String, byte[]> main = Map.of("mods/bad/Main.class", Jars.type("mods.bad.Main"));
        refused(null, Map.of("dev/agility/api/Fake.class", Jars.type("dev.agility.api.Fake")),
                "bundles a reserved/runtime class: dev.agility.api.Fake");
        // The entry holds no bytes, so this case passes only if the refusal goes by the entry's
        // package path.
        refused(null, Map.of("org/junit/jupiter/api/Test.class", new byte[0]), "runtime class: org.junit.jupiter.api.Test");
        refused(null, Map.of("mods/bad/Main.class", Jars.type("mods.bad.Main"), "META-INF/INDEX.LIST",
                "JarIndex-Version: 1.0".getBytes(StandardCharsets.UTF_8)), "external JAR indexes are unsupported");
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, "lib.jar");
        refused(manifest, main, "manifest Class-Path is unsupported");
        // The jar holds only Other, so the descriptor's entrypoint mods.bad.Main cannot be found.
        refused(null, Map.of("mods/bad/Other.class", Jars.type("mods.bad.Other")), "entrypoint/bootstrap class is missing");
    }
}
