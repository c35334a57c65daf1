/*
 * Test helper: runs a stand-in console with the agent and a bridge, the way users start the game,
 * in a folder whose agility/mods holds mod jars written from test classes. It types the commands,
 * waits for the exit and keeps what the console printed.
 */
package e2e;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * Test helper that writes mod jars into agility/mods of a folder and starts the client or server
 * game jar in a child JVM. The loader agent is attached and a bridge jar is on the classpath. It
 * writes the commands to the child's standard input, waits for exit, and keeps the combined output
 * and exit code. A test adds mods with mod or example, may set options or bridge, runs client or
 * server, then checks with shows and hides. Each run replaces output and exitCode.
 */
final class Console {
    /**
     * This comes from the agility.root system property. Path.of fails with NullPointerException
     * when the property is unset.
     */
    static final Path ROOT = Path.of(System.getProperty("agility.root")).toAbsolutePath().normalize();
    final Path folder;
    final Path mods;
    final List<String> options = new ArrayList<>();
    /**
     * This names the bridge module folder whose target/agility-bridge.jar goes on the classpath;
     * tests may change it before running.
     */
    String bridge = "001_bridge";
    String output;
    int exitCode;

    Console(Path folder) {
        this.folder = folder;
        this.mods = folder.resolve("agility/mods");
    }

    /** A console in the folder with one mod for that environment only. */
    static Console of(Path folder, String id, Class<?> main, String environment) throws IOException, URISyntaxException {
        return new Console(folder).mod(id, main, "environment=" + environment);
    }

    /** A mod jar with the class, its nested classes, agility.mod.properties and any other entries; lines add or replace keys. */
    Console mod(String id, Class<?> main, String... lines) throws IOException, URISyntaxException {
        return mod(id, main, Map.of(), lines);
    }

    Console mod(String id, Class<?> main, Map<String, byte[]> resources, String... lines) throws IOException, URISyntaxException {
        // These are the defaults. The lines below replace them by key, for example "version=1.2"
        // replaces 1.0.0 and "environment=client" replaces "*".
        Map<String, String> properties = new LinkedHashMap<>(Map.of("id", id, "version", "1.0.0",
                "entrypoint", main.getName(), "api", "1", "minecraft", "1.21.11", "environment", "*"));
        for (String line : lines) {
            // Each line is split at its first '='. A line without '=' makes substring(0, -1)
            // throw.
            properties.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
        }
        Map<String, byte[]> entries = new LinkedHashMap<>();
        StringBuilder text = new StringBuilder();
        properties.forEach((key, value) -> text.append(key).append('=').append(value).append('\n'));
        entries.put("agility.mod.properties", text.toString().getBytes(StandardCharsets.UTF_8));
        // Resources are added after the properties, so a resource named agility.mod.properties
        // would replace the generated file.
        entries.putAll(resources);
        String path = main.getName().replace('.', '/');
        // This lists the directory holding the compiled class. It works only when test classes sit
        // in a directory on disk.
        try (var classes = Files.list(Path.of(main.getProtectionDomain().getCodeSource().getLocation().toURI())
                .resolve(path).getParent())) {
            for (Path file : classes.toList()) {
                String name = file.getFileName().toString();
                // This keeps Main.class plus every Main$… file, such as TickMod$1.class, so nested
                // and lambda-holder classes come along.
                if (name.equals(main.getSimpleName() + ".class") || name.startsWith(main.getSimpleName() + "$")) {
                    // The entry name is the package path plus the file name, for example
                    // e2e/TickMod$1.class.
                    entries.put(path.substring(0, path.lastIndexOf('/') + 1) + name, Files.readAllBytes(file));
                }
            }
        }
        Files.createDirectories(mods);
        // A later mod call with the same id overwrites the earlier jar.
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(mods.resolve(id + ".jar")))) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                jar.putNextEntry(new JarEntry(entry.getKey()));
                jar.write(entry.getValue());
            }
        }
        return this;
    }

    /** The example mod as the build packaged it. */
    Console example() throws IOException {
        Files.createDirectories(mods);
        // Files.copy throws if example-mod.jar is already in the folder, so this can be called
        // once per folder.
        Files.copy(ROOT.resolve("example/target/example-mod.jar"), mods.resolve("example-mod.jar"));
        return this;
    }

    String client(String... commands) throws IOException, InterruptedException {
        return run("minecraft-client.jar", "net.minecraft.client.main.Main", commands);
    }

    String server(String... commands) throws IOException, InterruptedException {
        return run("minecraft-server.jar", "net.minecraft.server.Main", commands);
    }

    private String run(String game, String main, String... commands) throws IOException, InterruptedException {
        // The child uses the same JDK that runs the tests.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-javaagent:" + ROOT.resolve("004_loader/target/agility-loader.jar")));
        command.addAll(options);
        command.addAll(List.of("-cp", ROOT.resolve("stubs/target").resolve(game) + java.io.File.pathSeparator
                + ROOT.resolve(bridge).resolve("target/agility-bridge.jar"), main));
        // Standard error is merged into output, and the folder is the working directory, so
        // relative agility/ paths land in it.
        Process process = new ProcessBuilder(command).directory(folder.toFile()).redirectErrorStream(true).start();
        // Closing standard input after the last command gives the console end of input.
        try (OutputStream input = process.getOutputStream()) {
            input.write((String.join("\n", commands) + "\n").getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream printed = process.getInputStream()) {
            // Reading to the end blocks until the child closes its output, so the 60-second limit
            // applies only after that.
            output = new String(printed.readAllBytes(), StandardCharsets.UTF_8);
        }
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            fail("The console did not exit:\n" + output);
        }
        exitCode = process.exitValue();
        return output;
    }

    /** Asserts that the console printed these whole lines, in this order, among others. */
    void shows(String... lines) {
        List<String> printed = output.lines().toList();
        int next = 0;
        for (String line : lines) {
            // The search starts just after the previous match. For printed lines [a, b, c, b],
            // shows("b", "b") finds b at 1, sets next to 2, then finds b at 1 in [c, b], giving
            // next = 4.
            int found = printed.subList(next, printed.size()).indexOf(line);
            assertTrue(found >= 0, "Missing, in order: " + line + "\n--- printed:\n" + output);
            next += found + 1;
        }
    }

    void hides(String text) {
        // This checks a substring anywhere in the output, not whole lines.
        assertTrue(!output.contains(text), "Unexpected: " + text + "\n--- printed:\n" + output);
    }
}
