/*
 * Builds a table of opaque packed ARGB colors blended from a low to a high RGB color, then looks
 * colors up by a fraction or by an index. The constructor fills the whole table once, and color
 * and colorAt only clamp their input before reading it.
 */
package net.obnevex.ntexup.extension.antennas.phys;

/**
 * Color ramp between two colors, precomputed into a lookup table with gamma shaping.
 */
public class ColorRamp {
    private final int size;
    private final int[] lut;
    private final double gamma;

    public ColorRamp(int rLow, int gLow, int bLow, int rHigh, int gHigh, int bHigh, double gamma) {
        this(256, rLow, gLow, bLow, rHigh, gHigh, bHigh, gamma);
    }

    public ColorRamp(int size, int rLow, int gLow, int bLow, int rHigh, int gHigh, int bHigh, double gamma) {
        // At least two entries, so size - 1 is never zero in the division below. A gamma at or
        // below zero falls back to 1.0, which gives a linear blend.
        this.size = Math.max(2, size);
        this.gamma = gamma > 0 ? gamma : 1.0;
        this.lut = new int[this.size];

        for (int i = 0; i < this.size; i++) {
            double t = i / (double) (this.size - 1);
            double p = Math.pow(t, this.gamma);
            int r = (int) Math.round(rLow + (rHigh - rLow) * p);
            int g = (int) Math.round(gLow + (gHigh - gLow) * p);
            int b = (int) Math.round(bLow + (bHigh - bLow) * p);
            // Each channel is masked to its low byte, so channel inputs are meant to lie in
            // 0..255.
            lut[i] = 0xff000000
                    | ((r & 0xff) << 16)
                    | ((g & 0xff) << 8)
                    | (b & 0xff);
        }
    }

    public int size() {
        return size;
    }

    public double gamma() {
        return gamma;
    }

    public int color(double t) {
        double c = Math.max(0.0, Math.min(1.0, t));
        int idx = (int) Math.round(c * (size - 1));
        return lut[idx];
    }

    public int colorAt(int index) {
        int idx = Math.max(0, Math.min(size - 1, index));
        return lut[idx];
    }
}
