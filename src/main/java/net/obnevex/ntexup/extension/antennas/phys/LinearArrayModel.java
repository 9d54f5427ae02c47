/*
 * Holds the parameters of a one-dimensional antenna array and derives its far-field array factor,
 * null directions and approximate half-power beamwidth. Elements sit on the X axis centered on the
 * origin, angles are measured from broadside, and beta is the progressive phase step between
 * neighbouring elements. Beta and the steering angle are kept in step: setting one recomputes the
 * other. The setters for spacing, wavelength and element count recompute beta from the stored
 * steering angle, so the steering angle is the value that survives those changes. The display
 * flags are only stored for callers.
 */
package net.obnevex.ntexup.extension.antennas.phys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LinearArrayModel {
    private int numElements = 4;
    private double dOverLambda = 0.5;
    private double wavelength = 1.0;
    private double frequency = 1.0;
    /**
     * Progressive phase per element in radians; the constructor derives it from the default 0°
     * steering angle, which gives 0.
     */
    private double beta = 0.0;
    private double steeringAngleDeg = 0.0;
    private double[] amplitudes = new double[]{1.0};
    private double[] phaseOffsets = new double[]{0.0};
    private ElementPattern elementPattern = ElementPattern.ISOTROPIC;

    private boolean showWavefrontRings = true;
    private boolean showBeamRays = true;
    private boolean showDbScale = false;

    private boolean intensityMode = false;

    public LinearArrayModel() {
        updateBetaFromSteeringAngle();
    }

    public double getWavenumberK() {
        return 2 * Math.PI / wavelength;
    }

    public double getElementSpacingD() {
        return dOverLambda * wavelength;
    }

    /**
     * Centers the array on the origin: with 4 elements and d = 0.5, the positions are -0.75,
     * -0.25, 0.25 and 0.75.
     */
    public double getElementX(int index) {
        double d = getElementSpacingD();
        return (index - (numElements - 1) / 2.0) * d;
    }

    public double getOmega() {
        return 2 * Math.PI * frequency;
    }

    /**
     * Phase difference between neighbouring elements seen from direction thetaRad. The main beam
     * lies where psi is zero, and updateBetaFromSteeringAngle places that point at the steering
     * angle.
     */
    public double getPsi(double thetaRad) {
        double k = getWavenumberK();
        double d = getElementSpacingD();
        return k * d * Math.sin(thetaRad) + beta;
    }

    public double getAmplitude(int n) {
        // The index is clamped to 0..numElements-1 first, so an out-of-range n reads the first or
        // last element. A null or empty array, or a missing entry, counts as 1.0.
        int nn = Math.max(0, Math.min(numElements - 1, n));
        if (amplitudes == null || amplitudes.length == 0) {
            return 1.0;
        }
        return nn < amplitudes.length ? amplitudes[nn] : 1.0;
    }

    public double getPhaseOffset(int n) {
        int nn = Math.max(0, Math.min(numElements - 1, n));
        if (phaseOffsets == null || phaseOffsets.length == 0) {
            return 0.0;
        }
        return nn < phaseOffsets.length ? phaseOffsets[nn] : 0.0;
    }

    public double getAmplitudeSum() {
        double s = 0;
        for (int n = 0; n < numElements; n++) {
            s += getAmplitude(n);
        }
        // Floored at 1e-9 so that the normalization in getNormalizedArrayFactor never divides by
        // zero when all amplitudes are zero.
        return Math.max(s, 1e-9);
    }

    public double getAmplitudeSquareSum() {
        double s = 0;
        for (int n = 0; n < numElements; n++) {
            double a = getAmplitude(n);
            s += a * a;
        }
        return Math.max(s, 1e-9);
    }

    /**
     * Sums each element's phasor a·e^{j(n·psi + offset)} and divides the magnitude of the sum by
     * the amplitude sum, so in-phase positive amplitudes give 1 at the main beam.
     */
    public double getNormalizedArrayFactor(double thetaRad) {
        double psi = getPsi(thetaRad);
        double sumCos = 0;
        double sumSin = 0;
        for (int n = 0; n < numElements; n++) {
            double a = getAmplitude(n);
            double phi = n * psi + getPhaseOffset(n);
            sumCos += a * Math.cos(phi);
            sumSin += a * Math.sin(phi);
        }
        return Math.hypot(sumCos, sumSin) / getAmplitudeSum();
    }

    public double getArrayFactorDb(double thetaRad, double minDb) {
        double af = getNormalizedArrayFactor(thetaRad);
        // Below 1e-5, which is -100 dB, minDb is returned without taking the logarithm of a
        // near-zero value. Otherwise af = 0.5, for example, gives about -6.02 dB, which is then
        // raised to minDb if it is lower.
        if (af < 1e-5) {
            return minDb;
        }
        return Math.max(20 * Math.log10(af), minDb);
    }

    public double getElementPatternFactor(double thetaRad) {
        return elementPattern.factor(Math.toDegrees(thetaRad));
    }

    /**
     * Compares only the amplitudes, each against element 0 within 1e-9; phase offsets play no
     * part.
     */
    public boolean isUniformExcitation() {
        double a0 = getAmplitude(0);
        for (int n = 1; n < numElements; n++) {
            if (Math.abs(getAmplitude(n) - a0) > 1e-9) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null directions in radians in ascending order. Uniform excitation uses the closed
     * form, and any other excitation uses a grid search.
     */
    public List<Double> getNullAnglesRad() {
        List<Double> nulls = new ArrayList<>();
        if (numElements <= 1) {
            return nulls;
        }
        double k = getWavenumberK();
        double d = getElementSpacingD();
        double kd = k * d;
        if (kd <= 1e-6) {
            return nulls;
        }

        if (isUniformExcitation()) {
            // Uniform nulls lie at psi = 2πm/N for m not a multiple of N. Because psi spans beta -
            // kd to beta + kd, taking |m| up to (kd + |beta|)N/2π covers every candidate, with 2
            // extra for margin. Example: N = 4, d = 0.5λ and beta = 0 give kd = π and maxM = 4.
            // Then m = ±1 yields sinθ = ±0.5 (±30°), m = ±2 yields ±1 (±90°), and m = ±3 falls
            // outside the range and is dropped. Rising m gives rising sinθ, so the list comes out
            // ascending.
            int maxM = (int) Math.ceil((kd + Math.abs(beta)) * numElements / (2 * Math.PI)) + 2;
            for (int m = -maxM; m <= maxM; m++) {
                if (m % numElements == 0) {
                    continue;
                }
                double targetPsi = 2 * m * Math.PI / numElements;
                double sinTheta = (targetPsi - beta) / kd;
                if (sinTheta >= -1.0 && sinTheta <= 1.0) {
                    nulls.add(Math.asin(sinTheta));
                }
            }
            return nulls;
        }

        // Numeric fallback: a 0.1 deg grid over -90..90. Each run of samples below tol, or of
        // samples no larger than both neighbours, is treated as one null and refined at its
        // midpoint. A simple null can lie half a step from the nearest sample, where |AF| is still
        // well above tol, so the grid minimum marks it.
        int steps = 1800;
        double tol = 1e-4;
        double step = Math.PI / steps;
        boolean inRun = false;
        double runStart = 0;
        for (int i = 0; i <= steps; i++) {
            double theta = -Math.PI / 2 + (i / (double) steps) * Math.PI;
            double f = getNormalizedArrayFactor(theta);
            if (f < tol || (f <= getNormalizedArrayFactor(theta - step)
                    && f <= getNormalizedArrayFactor(theta + step))) {
                if (!inRun) {
                    inRun = true;
                    runStart = theta;
                }
            } else if (inRun) {
                // The run ends at the first sample that is neither below tol nor a local minimum,
                // so the midpoint lies half a step past the middle of the run's members.
                double mid = (runStart + theta) / 2;
                nulls.add(refineNull(mid, 0.02));
                inRun = false;
            }
        }
        // A run still open at +90° is closed at the end of the grid.
        if (inRun) {
            double mid = (runStart + (Math.PI / 2)) / 2;
            nulls.add(refineNull(mid, 0.02));
        }

        // Refining neighbouring runs can converge on the same null, so values within 1e-3 rad are
        // merged after sorting. A refined minimum still at or above tol is a valley between lobes,
        // not a null, and is dropped.
        Collections.sort(nulls);
        List<Double> dedup = new ArrayList<>();
        for (double v : nulls) {
            if (getNormalizedArrayFactor(v) >= tol) {
                continue;
            }
            if (dedup.isEmpty() || Math.abs(dedup.get(dedup.size() - 1) - v) > 1e-3) {
                dedup.add(v);
            }
        }
        return dedup;
    }

    /**
     * Ternary search on |AF|² over center ± halfSpan. Each of the 60 passes keeps two thirds of
     * the interval, shrinking 0.04 rad to about 1e-12 rad, provided the span holds a single
     * minimum.
     */
    private double refineNull(double center, double halfSpan) {
        double lo = center - halfSpan;
        double hi = center + halfSpan;
        for (int i = 0; i < 60; i++) {
            double m1 = lo + (hi - lo) / 3;
            double m2 = hi - (hi - lo) / 3;
            if (f2(m1) < f2(m2)) {
                hi = m2;
            } else {
                lo = m1;
            }
        }
        return (lo + hi) / 2;
    }

    private double f2(double theta) {
        double f = getNormalizedArrayFactor(theta);
        return f * f;
    }

    /**
     * Returns π for a single element and wherever no finite width can be found.
     */
    public double getApproxHpbwRad() {
        if (numElements <= 1) {
            return Math.PI;
        }
        if (isUniformExcitation()) {
            double d = getElementSpacingD();
            double totalLength = (numElements - 1) * d;
            if (totalLength < 1e-4) {
                return Math.PI;
            }
            // The uniform case uses the closed form 0.886λ/(N·d), widened by 1/cos of the steering
            // angle while that cosine exceeds 0.1 (within about 84°). Example: N = 4 and d = 0.5λ
            // give 0.443 rad (about 25°) at broadside and 0.886 rad at 60° steering.
            double broadsideHpbw = 0.886 * wavelength / (numElements * d);
            double cosSteer = Math.cos(Math.toRadians(steeringAngleDeg));
            if (cosSteer > 0.1) {
                return broadsideHpbw / cosSteer;
            }
            return broadsideHpbw;
        }

        // Non-uniform excitation: locate the first -3 dB crossing on each side
        // of the steered beam direction by scanning in small degree steps.
        double theta0 = Math.toRadians(steeringAngleDeg);
        double peak = getNormalizedArrayFactor(theta0);
        if (peak <= 0) {
            return Math.PI;
        }
        // At half power the field factor is peak/√2, about 0.707·peak.
        double target = peak * Math.sqrt(0.5);
        double left = findCrossing(theta0, -1, target);
        double right = findCrossing(theta0, +1, target);
        if (Double.isNaN(left) || Double.isNaN(right)) {
            return Math.PI;
        }
        double hpbw = Math.abs(right - left);
        return Math.min(hpbw, Math.PI);
    }

    /**
     * Walks from theta0 in 0.2° steps, up to 500 of them, until the factor crosses to the other
     * side of target, then bisects that step 50 times. Returns NaN if the walk leaves -90..90° or
     * runs out of steps.
     */
    private double findCrossing(double theta0, double dir, double target) {
        double step = Math.toRadians(0.2);
        double t = theta0;
        double prev = t;
        double prevF = normalizedAt(t);
        for (int i = 0; i < 500; i++) {
            t += dir * step;
            if (t < -Math.PI / 2 || t > Math.PI / 2) {
                return Double.NaN;
            }
            double f = normalizedAt(t);
            if ((f - target) * (prevF - target) < 0) {
                // bisect between prev and t
                double lo = prev;
                double hi = t;
                for (int j = 0; j < 50; j++) {
                    double mid = (lo + hi) / 2;
                    if ((normalizedAt(mid) - target) * (normalizedAt(lo) - target) < 0) {
                        hi = mid;
                    } else {
                        lo = mid;
                    }
                }
                return (lo + hi) / 2;
            }
            prev = t;
            prevF = f;
        }
        return Double.NaN;
    }

    private double normalizedAt(double theta) {
        return getNormalizedArrayFactor(theta);
    }

    public void setSteeringAngleDeg(double angleDeg) {
        this.steeringAngleDeg = Math.max(-90, Math.min(90, angleDeg));
        updateBetaFromSteeringAngle();
    }

    /**
     * Wraps beta into -π..π before deriving the steering angle. Example: kd = π and beta = -π/2
     * give sinθ = 0.5, a 30° steering angle.
     */
    public void setBetaRad(double betaRad) {
        this.beta = betaRad;
        while (this.beta > Math.PI) {
            this.beta -= 2 * Math.PI;
        }
        while (this.beta < -Math.PI) {
            this.beta += 2 * Math.PI;
        }
        updateSteeringAngleFromBeta();
    }

    private void updateBetaFromSteeringAngle() {
        double thetaRad = Math.toRadians(steeringAngleDeg);
        double k = getWavenumberK();
        double d = getElementSpacingD();
        // Chosen so that psi = kd·sinθ + beta is zero at the steering angle: 30° with kd = π gives
        // beta = -π/2.
        this.beta = -k * d * Math.sin(thetaRad);
    }

    private void updateSteeringAngleFromBeta() {
        double k = getWavenumberK();
        double d = getElementSpacingD();
        double kd = k * d;
        if (kd > 1e-6) {
            double sinTheta = -beta / kd;
            // When |beta| exceeds kd, no real direction matches, so the previous steering angle is
            // kept while beta keeps its new value.
            if (sinTheta >= -1 && sinTheta <= 1) {
                steeringAngleDeg = Math.toDegrees(Math.asin(sinTheta));
            }
        }
    }

    public int getNumElements() {
        return numElements;
    }

    public void setNumElements(int numElements) {
        // Clamped to 1..16, and beta is recomputed from the stored steering angle.
        this.numElements = Math.max(1, Math.min(16, numElements));
        updateBetaFromSteeringAngle();
    }

    public double getDOverLambda() {
        return dOverLambda;
    }

    public void setDOverLambda(double dOverLambda) {
        // Clamped to 0.1..2.0 wavelengths. Because kd changes, beta is recomputed to keep the
        // steering angle.
        this.dOverLambda = Math.max(0.1, Math.min(2.0, dOverLambda));
        updateBetaFromSteeringAngle();
    }

    public double getWavelength() {
        return wavelength;
    }

    public void setWavelength(double wavelength) {
        this.wavelength = Math.max(0.1, wavelength);
        updateBetaFromSteeringAngle();
    }

    public double getFrequency() {
        return frequency;
    }

    public void setFrequency(double frequency) {
        // Only getOmega reads the frequency, so beta is left as it is.
        this.frequency = Math.max(0.1, frequency);
    }

    public double getBeta() {
        return beta;
    }

    public double getBetaDeg() {
        return Math.toDegrees(beta);
    }

    public double getSteeringAngleDeg() {
        return steeringAngleDeg;
    }

    public void setAmplitudes(double[] amplitudes) {
        this.amplitudes = amplitudes == null ? null : amplitudes.clone();
    }

    public void setPhaseOffsets(double[] phaseOffsets) {
        this.phaseOffsets = phaseOffsets == null ? null : phaseOffsets.clone();
    }

    /**
     * Always has numElements entries, with defaults filled in for missing amplitudes.
     */
    public double[] getAmplitudes() {
        double[] a = new double[numElements];
        for (int n = 0; n < numElements; n++) {
            a[n] = getAmplitude(n);
        }
        return a;
    }

    public ElementPattern getElementPattern() {
        return elementPattern;
    }

    public void setElementPattern(ElementPattern elementPattern) {
        this.elementPattern = elementPattern == null ? ElementPattern.ISOTROPIC : elementPattern;
    }

    public boolean isShowWavefrontRings() {
        return showWavefrontRings;
    }

    public void setShowWavefrontRings(boolean showWavefrontRings) {
        this.showWavefrontRings = showWavefrontRings;
    }

    public boolean isShowBeamRays() {
        return showBeamRays;
    }

    public void setShowBeamRays(boolean showBeamRays) {
        this.showBeamRays = showBeamRays;
    }

    public boolean isShowDbScale() {
        return showDbScale;
    }

    public void setShowDbScale(boolean showDbScale) {
        this.showDbScale = showDbScale;
    }

    public boolean isIntensityMode() {
        return intensityMode;
    }

    public void setIntensityMode(boolean intensityMode) {
        this.intensityMode = intensityMode;
    }

    @Override
    public String toString() {
        return "LinearArrayModel{" +
                "N=" + numElements +
                ", d/lambda=" + dOverLambda +
                ", steering=" + steeringAngleDeg + "deg" +
                ", beta=" + beta +
                ", amplitudes=" + Arrays.toString(getAmplitudes()) +
                ", pattern=" + elementPattern +
                '}';
    }
}
