/*
 * Mod discovery through real jars in a temporary folder: the descriptor checks and dependency
 * resolution.
 */
package dev.agility.loader;

import dev.agility.api.Environment;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ModDiscoveryTest {
    /**
     * Each test gets a fresh, empty mods folder.
     */
    @TempDir
    Path mods;

    /**
     * Runs discovery for game version 1.21.11 and keeps the order in which the mods are returned.
     */
    private List<String> ids(Environment environment) throws IOException {
        return ModDiscovery.discover(mods, "1.21.11", environment).stream().map(ModDescriptor::id).toList();
    }

    /**
     * Passes if the IOException message contains the given text, and prints the full message if it
     * does not.
     */
    private void refused(String message) {
        IOException error = assertThrows(IOException.class, () -> ids(Environment.CLIENT));
        assertTrue(error.getMessage().contains(message), error.getMessage());
    }

    @Test
    void refusesAJarWithoutProperties() throws IOException {
        // A jar whose only entry is a text file.
        Jars.write(mods.resolve("plain.jar"), null, Map.of("readme.txt", new byte[1]));
        refused("plain.jar has no agility.mod.properties");
    }

    /**
     * Each line replaces one key in the default client properties. For example, "depends=core ~2"
     * fails because "~" is no operator: VersionRange reads "~2" as a bare version, Version.parse
     * rejects it, and Dependency.parse rewraps the error as an IOException.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "version=                 | missing version",
        "id=A                     | Invalid mod id: A",
        "entrypoint=1main         | Invalid entrypoint for mod: 1main",
        "bootstrap=a..b           | Invalid entrypoint for mod: a..b",
        "version=one              | mod: Invalid version: one",
        "api=2                    | mod needs an unsupported Agility API version",
        "minecraft=>=1.22         | mod requires Minecraft >=1.22, installed 1.21.11",
        "minecraft=~1             | mod: invalid Minecraft constraint",
        "environment=both         | environment must be client, server or *",
        "mappings=intermediary    | mappings must be client or server",
        "mappings=server          | a client mod was remapped with server mappings",
        "namespace=named          | unmapped development JAR",
        "depends=Core             | Invalid mod id: Core",
        "depends=core ~2          | Invalid version range for core: ~2",
    })
    void refusesABadDescriptor(String line, String message) throws IOException {
        Jars.mod(mods, "mod", line);
        refused(message);
    }

    @Test
    void refusesADependencyBothRequiredAndOptional() throws IOException {
        // The same id appears in both the depends and optional lists.
        Jars.mod(mods, "mod", "depends=core", "optional=core");
        refused("dependency is both required and optional: core");
    }

    @Test
    void ordersDependenciesFirst() throws IOException {
        // lib 1.5 lies inside ">=1.0 <2" and extra 2.1 satisfies ">=2". The optional mod "absent"
        // is not installed and is skipped. core must precede lib, which depends on it, and app
        // comes last.
        Jars.mod(mods, "app", "depends=lib >=1.0 <2, core", "optional=extra >=2, absent");
        Jars.mod(mods, "core");
        Jars.mod(mods, "extra", "version=2.1");
        Jars.mod(mods, "lib", "version=1.5", "depends=core");
        assertEquals(List.of("core", "lib", "extra", "app"), ids(Environment.CLIENT));
    }

    /**
     * Each row writes the app and lib jars. An optional dependency that is installed but out of
     * range is refused just like a required one. In the last row both jars declare id app.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "depends=core         | version=1.0 | app requires missing mod core *",
        "depends=lib >=2      | version=1.0 | app requires lib >=2, installed 1.0",
        "optional=lib >=2     | version=1.0 | app requires lib >=2, installed 1.0",
        "conflicts=lib <2     | version=1.0 | app conflicts with lib 1.0 (<2)",
        "depends=lib          | depends=app | Dependency cycle: app -> lib -> app",
        "version=1.0          | id=app      | Duplicate mod id: app",
    })
    void refusesAnUnresolvableSet(String app, String lib, String message) throws IOException {
        Jars.mod(mods, "app", app);
        Jars.mod(mods, "lib", lib);
        refused(message);
    }

    @Test
    void acceptsAConflictOutsideItsRange() throws IOException {
        // A conflicts range only bites when the installed version falls inside it.
        Jars.mod(mods, "app", "conflicts=lib <2");
        // "2.0" compares equal to "2", so "<2" does not hold and the conflict does not apply.
        Jars.mod(mods, "lib", "version=2.0");
        // With no dependency between the two mods, both load and come back in this order.
        assertEquals(List.of("app", "lib"), ids(Environment.CLIENT));
    }
}
