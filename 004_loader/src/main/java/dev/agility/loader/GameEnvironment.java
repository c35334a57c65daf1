/*
 * Holds the process-wide game version, which select replaces with the adapter's version.
 */
package dev.agility.loader;

/// Version selected for the running process.
final class GameEnvironment {
    /**
     * Volatile, so a version selected on one thread is seen by readers on others; it keeps this
     * default until select runs.
     */
    private static volatile String version = MinecraftAdapter.VERSION;

    private GameEnvironment() {
    }

    /// Selects an adapter's version metadata.
    ///
    /// @param adapter selected adapter
    static void select(GameAdapter adapter) {
        version = adapter.version();
    }

    /// Returns the selected vanilla version.
    ///
    /// @return Minecraft version
    static String version() {
        return version;
    }
}
