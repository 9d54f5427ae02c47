/*
 * Precomputes, for each pixel of a width × height buffer, the complex sum of the waves from every
 * array element. Animation frames then need only a rotation by the time phase and no per-element
 * work. Rows are stored top to bottom starting from physYMax and are read back through index,
 * which uses the same row-major order as the fill loop. instantaneousNormalized and intensity
 * scale the stored sums by norms fixed at construction, then clamp the results to -1..1 and 0..1.
 */
package net.obnevex.ntexup.extension.antennas.phys;

public class WaveFieldPhasorGrid {
    public static final double DEFAULT_DISTANCE_EPS = 0.35;
    public static final double DEFAULT_INSTANT_SCALE = 1.4;
    public static final double DEFAULT_INTENSITY_SCALE = 1.5;

    private final int width;
    private final int height;
    private final double[] sumCos;
    private final double[] sumSin;
    private final double instantNorm;
    private final double intensityNorm;

    public WaveFieldPhasorGrid(
            double[] elementX,
            double[] amplitudes,
            double[] phaseOffsets,
            double beta,
            double k,
            ElementPattern pattern,
            double physXMin,
            double physXMax,
            double physYMin,
            double physYMax,
            int bufferWidth,
            int bufferHeight,
            double distanceEps,
            double instantScale,
            double intensityScale) {
        // n comes from elementX, so amplitudes must have at least as many entries; phaseOffsets
        // may be shorter or null.
        int n = elementX.length;
        this.width = Math.max(2, bufferWidth);
        this.height = Math.max(2, bufferHeight);
        this.sumCos = new double[width * height];
        this.sumSin = new double[width * height];

        // The step is span / width, so pixel 0 sits on physXMin and the last pixel sits one step
        // short of physXMax.
        double dx = (physXMax - physXMin) / width;
        double dy = (physYMax - physYMin) / height;

        double sumA2 = 0;
        for (double a : amplitudes) {
            sumA2 += a * a;
        }
        // The norms scale with the amplitudes: sqrt(ΣA²) for the signed field and ΣA² for power.
        // Non-positive scales fall back to the defaults.
        this.instantNorm = Math.sqrt(Math.max(sumA2, 1e-12)) * (instantScale > 0 ? instantScale : DEFAULT_INSTANT_SCALE);
        this.intensityNorm = Math.max(sumA2, 1e-12) * (intensityScale > 0 ? intensityScale : DEFAULT_INTENSITY_SCALE);

        double eps = distanceEps > 0 ? distanceEps : DEFAULT_DISTANCE_EPS;

        int idx = 0;
        for (int py = 0; py < height; py++) {
            double y = physYMax - py * dy;
            double y2 = y * y;
            for (int px = 0; px < width; px++) {
                double x = physXMin + px * dx;
                // The angle is measured from +Y, matching the broadside convention of
                // ElementPattern, and one pattern value is shared by all elements at this pixel.
                double thetaDeg = Math.toDegrees(Math.atan2(x, y));
                double pat = pattern == null ? 1.0 : pattern.factor(thetaDeg);

                double a = 0;
                double b = 0;
                for (int i = 0; i < n; i++) {
                    double deltaX = x - elementX[i];
                    double r = Math.sqrt(deltaX * deltaX + y2);
                    // Amplitude falls as 1/sqrt(r + eps), and eps keeps it finite at an element's
                    // own position.
                    double amp = amplitudes[i] * pat / Math.sqrt(r + eps);
                    double spatialPhase = -k * r + i * beta + phaseOffset(phaseOffsets, i);
                    a += amp * Math.cos(spatialPhase);
                    b += amp * Math.sin(spatialPhase);
                }
                sumCos[idx] = a;
                sumSin[idx] = b;
                idx++;
            }
        }
    }

    private static double phaseOffset(double[] phases, int i) {
        if (phases == null || phases.length == 0) {
            return 0.0;
        }
        return i < phases.length ? phases[i] : 0.0;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public int pixelCount() {
        return sumCos.length;
    }

    public int index(int px, int py) {
        return py * width + px;
    }

    public double instantaneous(int index, double phaseT) {
        // Real part of (a + jb)·e^{j·phaseT}.
        return sumCos[index] * Math.cos(phaseT) - sumSin[index] * Math.sin(phaseT);
    }

    public double instantaneousNormalized(int index, double phaseT) {
        double e = instantaneous(index, phaseT) / instantNorm;
        return Math.max(-1.0, Math.min(1.0, e));
    }

    public double intensity(int index) {
        double a = sumCos[index];
        double b = sumSin[index];
        return Math.max(0.0, Math.min(1.0, (a * a + b * b) / intensityNorm));
    }
}
