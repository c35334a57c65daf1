/*
 * Reads a class-loader resource's bytes. For an entry in a local jar, it opens the archive once,
 * caches it in a static map keyed by path, and reads the entry directly. Other URLs, and entries
 * the archive lacks, fall back to reading the URL's own stream.
 */
package dev.agility.loader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/// Reads game resources, keeping opened game archives for reuse.
final class GameResources {
    private static final Map<Path, ZipFile> ARCHIVES = new ConcurrentHashMap<>();

    private GameResources() {
    }

    /// Reads one classloader resource.
    ///
    /// @param loader mapped game loader
    /// @param name internal resource name
    /// @return bytes, or null when absent
    /// @throws IOException when the resource exists but cannot be read
    static byte[] read(ClassLoader loader, String name) throws IOException {
        URL url = loader.getResource(name);
        if (url == null) {
            return null;
        }
        if (url.getProtocol().equals("jar")) {
            String path = url.getFile();
            // A jar URL's file part has the form file:<archive>!/<entry>, so the text before "!/"
            // is the archive URI and the text after it is the entry name.
            int separator = path.indexOf("!/");
            if (separator > 0 && path.startsWith("file:")) {
                Path archive = Path.of(URI.create(path.substring(0, separator)));
                ZipFile zip = ARCHIVES.get(archive);
                if (zip == null) {
                    ZipFile opened = new ZipFile(archive.toFile());
                    // Two threads may open the same archive at once. putIfAbsent keeps the first,
                    // and the other closes its copy, so one ZipFile per path stays cached. Cached
                    // archives are never closed here.
                    zip = ARCHIVES.putIfAbsent(archive, opened);
                    if (zip == null) {
                        zip = opened;
                    } else {
                        opened.close();
                    }
                }
                ZipEntry entry = zip.getEntry(path.substring(separator + 2));
                if (entry != null) {
                    try (InputStream stream = zip.getInputStream(entry)) {
                        return stream.readAllBytes();
                    }
                }
            }
        }
        // Also reached for non-file jar URLs, and for entries the cached archive doesn't contain.
        try (InputStream stream = url.openStream()) {
            return stream.readAllBytes();
        }
    }
}
