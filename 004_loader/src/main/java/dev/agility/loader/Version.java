/*
 * A mod or game version: dotted numbers compared as numbers, with missing parts counting as zero,
 * and an optional "-label" that ranks below the plain release ("1.2-beta" < "1.2").
 */
package dev.agility.loader;

import java.util.Arrays;

/**
 * Versions with equal numbers and equal labels compare as 0, so "1.2" and "1.2.0" are equal.
 */
final class Version implements Comparable<Version> {
    private final int[] parts;
    private final String label;

    private Version(int[] parts, String label) {
        this.parts = parts;
        this.label = label;
    }

    static Version parse(String text) {
        // The pattern accepts dot-separated digit runs with an optional label after a dash. For
        // example, "1.2-beta.1" passes, while "1..2", "v1" and "" are rejected here.
        if (!text.matches("\\d+(\\.\\d+)*(-[0-9A-Za-z.-]+)?")) {
            throw new IllegalArgumentException("Invalid version: " + text);
        }
        // The first dash always ends the numbers, because the pattern allows no dash among them. A
        // label such as "rc-2" keeps its inner dash.
        int dash = text.indexOf('-');
        String numbers = dash < 0 ? text : text.substring(0, dash);
        try {
            return new Version(Arrays.stream(numbers.split("\\.")).mapToInt(Integer::parseInt).toArray(),
                    dash < 0 ? null : text.substring(dash + 1));
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("Invalid version: " + text, exception);
        }
    }

    @Override
    public int compareTo(Version other) {
        // A missing part reads as zero. For example, "1.2" against "1.2.1" compares 0 with 1 at
        // index 2 and comes out lower.
        for (int index = 0; index < Math.max(parts.length, other.parts.length); index++) {
            int compared = Integer.compare(index < parts.length ? parts[index] : 0,
                    index < other.parts.length ? other.parts[index] : 0);
            if (compared != 0) {
                return compared;
            }
        }
        // With equal numbers, the version without a label ranks higher. Labels then compare as
        // plain strings, so "rc10" sorts below "rc9".
        if (label == null || other.label == null) {
            return label == null ? (other.label == null ? 0 : 1) : -1;
        }
        return label.compareTo(other.label);
    }
}
