package net.obnevex.ntexup.api.eval;

import java.awt.Color;
import java.awt.Paint;
import java.util.Locale;

import net.obnevex.nuts.util.NOptional;

/**
 * Typed views of a property value. Text is parsed; values already typed convert directly. Each view
 * is empty when the value is null or does not convert.
 */
public final class NTxValue {

    private final Object value;

    private NTxValue(Object value) {
        this.value = value;
    }

    public static NTxValue of(Object value) {
        return new NTxValue(value);
    }

    public NOptional<Double> asDouble() {
        if (value instanceof Number n) {
            return NOptional.ofNullable(n.doubleValue());
        }
        return NOptional.ofNullable(value instanceof String s ? parseDouble(s) : null);
    }

    /** Only a whole number converts: "3" and 3.0 give 3, "2.5" gives nothing. */
    public NOptional<Integer> asInt() {
        Double d = asDouble().orNull();
        return NOptional.ofNullable(d != null && d == Math.rint(d) ? d.intValue() : null);
    }

    /** {@code true} or {@code false} in any case. */
    public NOptional<Boolean> asBoolean() {
        if (value instanceof Boolean b) {
            return NOptional.ofNullable(b);
        }
        String s = value instanceof String t ? t.trim() : "";
        return NOptional.ofNullable(s.equalsIgnoreCase("true") ? Boolean.TRUE
                : s.equalsIgnoreCase("false") ? Boolean.FALSE : null);
    }

    public NOptional<String> asString() {
        return NOptional.ofNullable(value == null ? null : value.toString());
    }

    /** Bare names are kept as their text, so this reads them like strings. */
    public NOptional<String> asStringOrName() {
        return asString();
    }

    /** A list {@code [a, b]} or {@code a b}; a lone number gives one element, one bad item nothing. */
    public NOptional<double[]> asDoubleArray() {
        if (value instanceof double[] a) {
            return NOptional.ofNullable(a);
        }
        if (value instanceof Number n) {
            return NOptional.ofNullable(new double[]{n.doubleValue()});
        }
        if (!(value instanceof String s)) {
            return NOptional.ofNullable(null);
        }
        String body = s.trim().replaceAll("^\\[|]$", "").trim();
        String[] items = body.isEmpty() ? new String[0] : body.split("[,\\s]+");
        double[] out = new double[items.length];
        for (int i = 0; i < items.length; i++) {
            Double d = parseDouble(items[i]);
            if (d == null) {
                return NOptional.ofNullable(null);
            }
            out[i] = d;
        }
        return NOptional.ofNullable(out);
    }

    /** {@code #RRGGBB}, or the name of a {@link Color} constant in any case ({@code red}, {@code dark_gray}). */
    public NOptional<Paint> asPaint() {
        if (value instanceof Paint p) {
            return NOptional.ofNullable(p);
        }
        if (!(value instanceof String s)) {
            return NOptional.ofNullable(null);
        }
        String t = s.trim();
        try {
            if (t.startsWith("#")) {
                return NOptional.ofNullable(Color.decode(t));
            }
            Object c = Color.class.getField(t.toUpperCase(Locale.ROOT)).get(null);
            return NOptional.ofNullable(c instanceof Paint p ? p : null);
        } catch (ReflectiveOperationException | NumberFormatException e) {
            return NOptional.ofNullable(null);
        }
    }

    private static Double parseDouble(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
