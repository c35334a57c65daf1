/*
 * Picks the game adapter for the running side and loads adapter symbol files. One symbol file per
 * game version holds both namespaces: "client.*" keys for MinecraftAdapter and "server.*" keys for
 * ServerAdapter.
 */
package dev.agility.loader;

import dev.agility.api.Environment;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

final class AdapterRegistry {
    private AdapterRegistry() {
    }

    static Properties properties(String resource) throws IOException {
        try (InputStream input = AdapterRegistry.class.getResourceAsStream(resource)) {
            if (input == null) {
                throw new IOException("Missing adapter symbols " + resource);
            }
            Properties properties = new Properties();
            properties.load(input);
            return properties;
        }
    }

    static GameAdapter adapter(Environment environment) throws IOException {
        return environment == Environment.CLIENT
                ? new MinecraftAdapter("client")
                : new ServerAdapter(MinecraftAdapter.VERSION, "server",
                        properties("/dev/agility/adapters/" + MinecraftAdapter.VERSION + ".properties"));
    }
}
