/*
 * A version constraint: "*" for any version, an exact version, or space-separated comparisons
 * (>=, >, <=, <, =) that must all hold, such as ">=1.2 <2".
 */
package dev.agility.loader;

import java.util.ArrayList;
import java.util.List;

/**
 * An empty comparison list, which "*" produces, matches every valid version, because allMatch on
 * an empty stream is true.
 */
final class VersionRange {
    private record Comparison(String operator, Version version) {
        boolean test(Version candidate) {
            int compared = candidate.compareTo(version);
            // The default branch covers both "=" and the empty operator, so a bare version such as
            // "1.2" means an exact match.
            return switch (operator) {
                case ">=" -> compared >= 0;
                case ">" -> compared > 0;
                case "<=" -> compared <= 0;
                case "<" -> compared < 0;
                default -> compared == 0;
            };
        }
    }

    private final List<Comparison> comparisons;

    private VersionRange(List<Comparison> comparisons) {
        this.comparisons = comparisons;
    }

    static VersionRange parse(String text) {
        String trimmed = text.trim();
        List<Comparison> comparisons = new ArrayList<>();
        if (!trimmed.equals("*")) {
            // Blank text splits into one empty token, and Version.parse rejects it, so an empty
            // constraint throws instead of meaning any version.
            for (String token : trimmed.split("\\s+")) {
                // The two-character operators come first in the alternation, so ">=1.2" yields
                // ">=" rather than ">". With no operator, $1 is empty and nothing is stripped.
                String operator = token.replaceFirst("^(>=|<=|>|<|=)?.*$", "$1");
                comparisons.add(new Comparison(operator, Version.parse(token.substring(operator.length()))));
            }
        }
        return new VersionRange(List.copyOf(comparisons));
    }

    boolean matches(String version) {
        // The candidate is parsed before any test runs, so an invalid version string throws even
        // against "*".
        Version candidate = Version.parse(version);
        return comparisons.stream().allMatch(comparison -> comparison.test(candidate));
    }
}
