/*
 * Wiring for one game version: its version and environment, the classes to instrument with their
 * transform, the entry class, and method lookup by alias.
 */
package dev.agility.loader;

import dev.agility.api.Environment;
import dev.agility.api.transform.MethodTarget;

import java.util.List;

/// Game-specific environment wiring.
interface GameAdapter {
    String version();

    Environment environment();

    List<String> targets();

    String entryClass();

    byte[] transform(byte[] bytes);

    boolean hasAlias(String target);

    MethodTarget method(String alias);
}
