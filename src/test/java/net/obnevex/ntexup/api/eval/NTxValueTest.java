/*
 * Checks how NTxValue turns a raw value, text or boxed, into typed optionals for numbers, whole
 * numbers, booleans, lists of doubles and AWT paints. Each case reads the result through orElse or
 * orNull, so input that cannot be parsed, or null input, is expected to show up as the fallback or
 * as null rather than as an exception.
 */
package net.obnevex.ntexup.api.eval;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Color;

import org.junit.jupiter.api.Test;

class NTxValueTest {

    @Test
    void numbersAndWholeNumbers() {
        // Surrounding spaces are expected to be ignored before parsing.
        assertEquals(2.5, NTxValue.of(" 2.5 ").asDouble().orElse(0.0));
        assertEquals(3.0, NTxValue.of(3).asDouble().orElse(0.0));
        assertEquals(3, NTxValue.of("3").asInt().orElse(-1));
        // "2.5" gives an empty whole number, so asInt is expected to reject fractions rather than
        // round them.
        assertEquals(-1, NTxValue.of("2.5").asInt().orElse(-1));
        assertEquals(7.0, NTxValue.of("seven").asDouble().orElse(7.0));
        assertEquals(7.0, NTxValue.of(null).asDouble().orElse(7.0));
    }

    @Test
    void booleansInAnyCase() {
        assertEquals(true, NTxValue.of("TRUE").asBoolean().orElse(false));
        assertEquals(false, NTxValue.of("False").asBoolean().orElse(true));
        assertEquals(true, NTxValue.of(Boolean.TRUE).asBoolean().orElse(false));
        // Only true and false, in any letter case, count as booleans; "yes" is expected to give an
        // empty result.
        assertNull(NTxValue.of("yes").asBoolean().orNull());
    }

    @Test
    void lists() {
        // Bracketed comma lists, space-separated values and a single number all parse, but one bad
        // item empties the whole list rather than being skipped.
        assertArrayEquals(new double[]{1, 0.5, 1}, NTxValue.of("[1, 0.5, 1]").asDoubleArray().orNull());
        assertArrayEquals(new double[]{-3, 3}, NTxValue.of("-3 3").asDoubleArray().orNull());
        assertArrayEquals(new double[]{4}, NTxValue.of("4").asDoubleArray().orNull());
        assertNull(NTxValue.of("[1, x]").asDoubleArray().orNull());
    }

    @Test
    void paints() {
        // Hex codes and AWT colour names in any case are accepted, with underscores as in the
        // Color constants; an unknown name or a non-hex digit falls back.
        assertEquals(new Color(0x1976D2), NTxValue.of("#1976D2").asPaint().orNull());
        assertEquals(Color.DARK_GRAY, NTxValue.of("dark_gray").asPaint().orNull());
        assertEquals(Color.RED, NTxValue.of("Red").asPaint().orNull());
        assertEquals(Color.BLUE, NTxValue.of("translucent").asPaint().orElse(Color.BLUE));
        assertEquals(Color.BLUE, NTxValue.of("#12345G").asPaint().orElse(Color.BLUE));
    }
}
