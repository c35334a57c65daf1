/*
 * The title screen's version label: the game's own label, the loader's name and the count of
 * loaded mods, such as "Minecraft 1.21.11 / Agility (2 mods)".
 */
package dev.agility.loader;

public final class Branding {
    private static volatile int mods;

    private Branding() {
    }

    static void install(int count) {
        mods = count;
    }

    public static String versionLabel(String value) {
        return value + " / Agility (" + mods + (mods == 1 ? " mod)" : " mods)");
    }
}
