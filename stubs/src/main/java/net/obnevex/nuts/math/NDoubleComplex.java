// Stand-in for the outside library net.obnevex.nuts (not served by any registry): only the members
// this program calls. The arithmetic is handed on to commons-math3's Complex.
package net.obnevex.nuts.math;

import java.util.Locale;

import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.complex.ComplexUtils;

/**
 * Immutable complex number of doubles.
 */
public final class NDoubleComplex {

    private final Complex c;

    private NDoubleComplex(Complex c) {
        this.c = c;
    }

    public static NDoubleComplex of(double real, double imag) {
        return new NDoubleComplex(new Complex(real, imag));
    }

    public static NDoubleComplex ofPolar(double abs, double arg) {
        return new NDoubleComplex(ComplexUtils.polar2Complex(abs, arg));
    }

    public NDoubleComplex addDoubleComplex(NDoubleComplex o) {
        return new NDoubleComplex(c.add(o.c));
    }

    public NDoubleComplex subtractDoubleComplex(NDoubleComplex o) {
        return new NDoubleComplex(c.subtract(o.c));
    }

    public NDoubleComplex multiplyDoubleComplex(NDoubleComplex o) {
        return new NDoubleComplex(c.multiply(o.c));
    }

    public NDoubleComplex divideDoubleComplex(NDoubleComplex o) {
        return new NDoubleComplex(c.divide(o.c));
    }

    public NDoubleComplex multiplyDouble(double k) {
        return new NDoubleComplex(c.multiply(k));
    }

    public double absDouble() {
        return c.abs();
    }

    public double argDouble() {
        return c.getArgument();
    }

    public double realValue() {
        return c.getReal();
    }

    public double imagValue() {
        return c.getImaginary();
    }

    /** For example "36.5 + j21.3", or "36.5 - j21.3" for a negative imaginary part. */
    @Override
    public String toString() {
        return String.format(Locale.ROOT, "%.1f %s j%.1f", c.getReal(), c.getImaginary() < 0 ? "-" : "+",
                Math.abs(c.getImaginary()));
    }
}
