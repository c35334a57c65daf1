/*
 * Stand-in of the game (not the game): values by id and ids by value; unknown ids give the default.
 */
package net.minecraft.core;

import net.minecraft.resources.Identifier;

import java.util.HashMap;
import java.util.Map;

public final class Registry<T> {
    private final Map<Identifier, T> values = new HashMap<>();
    private final Map<T, Identifier> keys = new HashMap<>();
    private final Identifier defaultKey;

    public Registry(Identifier defaultKey) {
        this.defaultKey = defaultKey;
    }

    public T register(String id, T value) {
        Identifier key = Identifier.parse(id);
        values.put(key, value);
        keys.put(value, key);
        return value;
    }

    public T getValue(Identifier id) {
        return values.getOrDefault(id, values.get(defaultKey));
    }

    public Identifier getKey(T value) {
        return keys.getOrDefault(value, defaultKey);
    }
}
