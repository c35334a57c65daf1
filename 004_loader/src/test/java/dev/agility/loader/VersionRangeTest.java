/*
 * Version order, version ranges and the dependency lists of agility.mod.properties.
 */
package dev.agility.loader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.io.IOException;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Tests version ordering, range matching and the parsing of dependency lists through their parse
 * methods, mostly from tables of inputs and expected results.
 */
class VersionRangeTest {
    @ParameterizedTest
    @CsvSource({
        "1.10, 1.9, 1",
        "1.2, 1.2.0, 0",
        "1.2-beta, 1.2, -1",
        "1.2-beta, 1.1, 1",
        "1.2-alpha, 1.2-beta, -1",
    })
    void comparesVersionsAsNumbers(String left, String right, int expected) {
        // The signum reduces compareTo to -1, 0 or 1, so the table states only the sign. For
        // example, 1.10 against 1.9 gives 1 because 10 beats 9 as a number, 1.2 equals 1.2.0, and
        // 1.2-beta falls below 1.2 but above 1.1.
        assertEquals(expected, Integer.signum(Version.parse(left).compareTo(Version.parse(right))));
    }

    @ParameterizedTest
    @CsvSource({
        "*, 0.1, true",
        "1.2.3, 1.2.3, true",
        ">=1.2 <2, 1.9.9, true",
        ">=1.2 <2, 2.0, false",
        ">1.2, 1.2, false",
        "<=1.2, 1.2, true",
    })
    void matchesEveryComparison(String range, String version, boolean expected) {
        // Space-separated comparisons must all hold, so 2.0 fails ">=1.2 <2" on its upper bound.
        assertEquals(expected, VersionRange.parse(range).matches(version));
    }

    @Test
    void refusesMalformedRanges() {
        // A space between the operator and the version makes the range malformed.
        assertThrows(IllegalArgumentException.class, () -> VersionRange.parse(">= 1.2"));
    }

    @Test
    void parsesDependencyLists() throws IOException {
        List<Dependency> parsed = Dependency.parse(" core >=1.2 <2 , util");
        // Whitespace around names and commas is dropped, and a bare name such as util gets the
        // range "*".
        assertEquals(List.of("core >=1.2 <2", "util *"), parsed.stream().map(Dependency::toString).toList());
        assertEquals(List.of(true, false), List.of(parsed.get(0).range().matches("1.5"), parsed.get(0).range().matches("2")));
        // A blank list gives no dependencies, while an empty item between two commas is an
        // IOException.
        assertEquals(List.of(), Dependency.parse(" "));
        assertThrows(IOException.class, () -> Dependency.parse("core,,util"));
    }
}
