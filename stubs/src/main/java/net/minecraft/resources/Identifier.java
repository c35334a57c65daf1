/*
 * Stand-in of the game (not the game): a namespaced id such as minecraft:stone; a bare path takes
 * the minecraft namespace.
 */
package net.minecraft.resources;

public record Identifier(String namespace, String path) {
    public static Identifier parse(String text) {
        int colon = text.indexOf(':');
        Identifier id = colon < 0 ? new Identifier("minecraft", text)
                : new Identifier(text.substring(0, colon), text.substring(colon + 1));
        if (!id.namespace.matches("[a-z0-9_.-]+") || !id.path.matches("[a-z0-9/._-]+")) {
            throw new IllegalArgumentException("Non [a-z0-9/._-] character in identifier: " + text);
        }
        return id;
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
