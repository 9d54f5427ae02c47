package net.obnevex.ntexup.extension.antennas.phys;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared math helpers for antenna renderers.
 */
public final class ArrayFactorMath {

    private ArrayFactorMath() {}

    /**
     * Computes the closed form normalized array factor |sin(Nγ) / (N·sinγ)|,
     * with the total shift ψ = 2γ given in degrees.
     */
    public static double fr(int n, double twoGammaDeg) {
        if (n <= 1) {
            return 1.0; // Single element
        }
        double gammaRad = Math.toRadians(twoGammaDeg / 2.0);
        double sinGamma = Math.sin(gammaRad);
        // At ψ = 0, 360°, … the ratio is 0/0; its magnitude limit is 1, the main-lobe peak.
        if (Math.abs(sinGamma) < 1e-6) {
            return 1.0;
        }
        // n = 4, ψ = 90° gives sin 180° / (4·sin 45°) = 0, a null listed by zerosDeg(4).
        double val = Math.sin(n * gammaRad) / (n * sinGamma);
        return Math.abs(val);
    }

    /**
     * Null positions of the array factor in degrees of ψ: 360·m/N for
     * m = 1 .. N-1.
     */
    public static List<Double> zerosDeg(int n) {
        List<Double> zeros = new ArrayList<>();
        // n ≤ 1 gives an empty list; 0 and 360° are main lobes, not nulls.
        for (int m = 1; m < n; m++) {
            zeros.add(360.0 * m / n);
        }
        return zeros;
    }
}
