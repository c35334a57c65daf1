/*
 * Describes one mod JAR, built by reading and checking agility.mod.properties from inside the JAR.
 * read checks the keys in a fixed order and stops with an IOException at the first problem. The id
 * is validated early so that later messages can name the mod. The record also keeps the raw
 * dependency ids next to the parsed required, optional and conflicting Dependency lists, and
 * runsOn matches its environment against the running side.
 */
package dev.agility.loader;

import dev.agility.api.Environment;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

record ModDescriptor(String id, String version, String entrypoint,
                     List<String> depends, Path jar,
                     List<Dependency> required,
                     List<Dependency> optional,
                     List<Dependency> conflicts,
                     String bootstrap, String environment, String mappings) {
    static final String RESOURCE = "agility.mod.properties";
    static final List<String> ENVIRONMENTS =
            List.of("client", "server", "*");

    /**
     * This shortcut makes every listed id a required dependency with range "*". It also uses
     * environment "client" and leaves bootstrap and mappings empty.
     */
    ModDescriptor(String id, String version, String entrypoint,
                  List<String> depends, Path jar) {
        this(id, version, entrypoint, List.copyOf(depends), jar,
                depends.stream().map(value ->
                        new Dependency(value, "*", VersionRange.parse("*"))).toList(),
                List.of(), List.of(), "", "client", "");
    }

    /**
     * Compares against the enum name in lower case, so CLIENT matches "client". A mod declared
     * with "*" matches every environment.
     */
    boolean runsOn(Environment value) {
        return environment.equals("*")
                || environment.equals(value.name().toLowerCase(Locale.ROOT));
    }

    static ModDescriptor read(Path jar) throws IOException {
        return read(jar, MinecraftAdapter.VERSION);
    }

    static ModDescriptor read(Path jar, String minecraft) throws IOException {
        Properties properties = new Properties();
        // The JAR is closed before any value is checked, so every later failure depends only on
        // the loaded properties.
        try (JarFile file = new JarFile(jar.toFile())) {
            JarEntry entry = file.getJarEntry(RESOURCE);
            if (entry == null)
                throw new IOException(jar.getFileName()
                        + " has no agility.mod.properties; only native Agility "
                        + "mods belong in agility/mods");
            try (InputStream input = file.getInputStream(entry)) {
                properties.load(input);
            }
        }
        String id = required(properties, "id", jar);
        checkId(id);
        // A missing namespace key counts as "official". Any other value marks a development JAR
        // and is refused.
        if (!properties.getProperty("namespace", "official").equals("official"))
            throw new IOException(id
                    + ": unmapped development JAR; install the remapped runtime JAR");
        String version = required(properties, "version", jar);
        try {
            Version.parse(version);
        } catch (IllegalArgumentException exception) {
            throw new IOException(id + ": " + exception.getMessage(), exception);
        }
        String entrypoint = required(properties, "entrypoint", jar);
        checkEntrypoint(entrypoint, id);
        if (!required(properties, "api", jar).equals("1"))
            throw new IOException(id + " needs an unsupported Agility API version");
        String minecraftConstraint = required(properties, "minecraft", jar);
        try {
            VersionRange range = VersionRange.parse(minecraftConstraint);
            // The IOException thrown here is not an IllegalArgumentException, so it passes through
            // the catch below unchanged. The catch only covers an unparsable constraint.
            if (!range.matches(minecraft))
                throw new IOException(id + " requires Minecraft "
                        + minecraftConstraint + ", installed " + minecraft);
        } catch (IllegalArgumentException exception) {
            throw new IOException(id + ": invalid Minecraft constraint", exception);
        }
        String environment = required(properties, "environment", jar);
        if (!ENVIRONMENTS.contains(environment))
            throw new IOException(id
                    + ": environment must be client, server or *");
        String mappings = properties.getProperty("mappings", "").trim();
        // An empty mappings value skips both checks. Otherwise it must be "client" or "server"
        // and, unless the environment is "*", equal to it. For example, environment "server" with
        // mappings "client" is refused.
        if (!mappings.isEmpty() && !mappings.equals("client")
                && !mappings.equals("server"))
            throw new IOException(id + ": mappings must be client or server");
        if (!mappings.isEmpty() && !environment.equals("*") && !environment.equals(mappings))
            throw new IOException(id + ": a " + environment
                    + " mod was remapped with " + mappings + " mappings");
        List<Dependency> required = Dependency.parse(
                properties.getProperty("depends", ""));
        List<Dependency> optional = Dependency.parse(
                properties.getProperty("optional", ""));
        List<Dependency> conflicts = Dependency.parse(
                properties.getProperty("conflicts", ""));
        // The check is by id only, so listing an id as both required and optional fails whatever
        // its version ranges are. Conflicts are not checked against either list here.
        for (Dependency dependency : optional)
            if (required.stream().anyMatch(other -> other.id().equals(dependency.id())))
                throw new IOException(id
                        + ": dependency is both required and optional: "
                        + dependency.id());
        String bootstrap = properties.getProperty("bootstrap", "").trim();
        // The optional bootstrap class name follows the same syntax rule as entrypoint.
        if (!bootstrap.isEmpty()) checkEntrypoint(bootstrap, id);
        // depends is derived from the parsed required list. The JAR path is stored absolute, so it
        // does not depend on the working directory.
        return new ModDescriptor(id, version, entrypoint,
                required.stream().map(Dependency::id).toList(),
                jar.toAbsolutePath(), required, optional, conflicts,
                bootstrap, environment, mappings);
    }

    private static String required(Properties properties, String key, Path jar)
            throws IOException {
        // Values are trimmed, so a key holding only whitespace counts as missing.
        String value = properties.getProperty(key, "").trim();
        if (value.isEmpty())
            throw new IOException(jar.getFileName() + ": missing " + key);
        return value;
    }

    private static void checkEntrypoint(String entrypoint, String id)
            throws IOException {
        // The value must be dotted Java identifiers. "com.example.Main" passes, while "1abc",
        // "a..b" and "a." fail. \w also allows digits and underscores after the first character.
        if (!entrypoint.matches("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*"))
            throw new IOException("Invalid entrypoint for " + id + ": " + entrypoint);
    }

    static void checkId(String id) throws IOException {
        // An id needs 2 to 64 characters, starting with a lowercase letter followed by lowercase
        // letters, digits, "_" or "-". "my-mod_2" passes, while "a" (too short) and "Mod" fail.
        if (!id.matches("[a-z][a-z0-9_-]{1,63}"))
            throw new IOException("Invalid mod id: " + id);
    }
}
