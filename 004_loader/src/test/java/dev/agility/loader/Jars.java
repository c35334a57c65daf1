/*
 * Test helper: writes mod jars with an agility.mod.properties text, generated empty classes and
 * any other entries.
 */
package dev.agility.loader;

import dev.agility.asm.ClassWriter;
import dev.agility.asm.Opcodes;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

final class Jars {
    private Jars() {
    }

    /** The properties of a valid client mod, with lines added or replacing keys. */
    static String properties(String id, String... lines) {
        Map<String, String> values = new LinkedHashMap<>(Map.of("id", id, "version", "1.0.0",
                "entrypoint", "mods." + id.replace('-', '_') + ".Main", "api", "1", "minecraft", "1.21.11",
                "environment", "client"));
        for (String line : lines) {
            values.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
        }
        StringBuilder text = new StringBuilder();
        values.forEach((key, value) -> text.append(key).append('=').append(value).append('\n'));
        return text.toString();
    }

    /** A mod jar holding its properties and its entrypoint as an empty class, plus the given classes. */
    static Path mod(Path directory, String id, String... lines) throws IOException {
        String properties = properties(id, lines);
        String entrypoint = properties.lines().filter(line -> line.startsWith("entrypoint="))
                .findFirst().orElseThrow().substring(11);
        return write(directory.resolve(id + ".jar"), null, Map.of(ModDescriptor.RESOURCE,
                properties.getBytes(StandardCharsets.UTF_8), entrypoint.replace('.', '/') + ".class", type(entrypoint)));
    }

    static Path write(Path jar, Manifest manifest, Map<String, byte[]> entries) throws IOException {
        Files.createDirectories(jar.getParent());
        try (OutputStream file = Files.newOutputStream(jar);
             JarOutputStream output = manifest == null ? new JarOutputStream(file) : new JarOutputStream(file, manifest)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                output.putNextEntry(new JarEntry(entry.getKey()));
                output.write(entry.getValue());
            }
        }
        return jar;
    }

    /** An empty public class of the given dotted name. */
    static byte[] type(String name) {
        ClassWriter writer = new ClassWriter(0);
        writer.visit(Opcodes.V21, Opcodes.ACC_PUBLIC, name.replace('.', '/'), null, "java/lang/Object", null);
        writer.visitEnd();
        return writer.toByteArray();
    }
}
