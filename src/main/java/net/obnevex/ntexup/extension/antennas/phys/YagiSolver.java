package net.obnevex.ntexup.extension.antennas.phys;

import java.util.LinkedHashMap;
import java.util.Map;

import net.obnevex.nuts.math.NDoubleComplex;

/**
 * Solver for a Yagi array: N thin parallel dipoles of arbitrary length
 * centred at arbitrary positions on the x-axis, sharing a common wire radius.
 * Lengths, positions and radius are in wavelengths (k = 2π). Free space.
 * <p>
 * The impedance matrix is filled with mutual (and self) impedances of
 * sinusoidal-current dipoles; a unit voltage drives element {@code drv},
 * all other elements are shorted. The reported Zin = 1/I_drv is the
 * input impedance of the driven element within the array.
 * <p>
 * Far field: sum of the element factors weighted by the element currents and
 * the array phase terms; directivity, pattern cuts, front-to-back ratio and
 * half-power beamwidth are derived from it. Results are cached by geometry.
 */
public final class YagiSolver {
    private YagiSolver() {
    }

    public static final class Result {
        public int n, drv;
        public double[] len;
        public double[] pos;
        /** Element factors at cosTheta = 0. */
        public double[] g90;
        public NDoubleComplex[] cur;   // normalised: I_drv = 1
        public NDoubleComplex zin;     // = array input impedance (1 / I_drv)
        public double directivity;     // peak over the sphere
        public double frontToBackDb;
        public double hpbwDeg;
        public double fieldPeak;       // peak |E| of the H-plane cut
        public double[] patH, patE;    // 361 samples of the H-plane and E-plane cuts, normalised by the peak field over the sphere

        public double pat(double psi, boolean eplane) {
            double[] a = eplane ? patE : patH;
            // Wraps ψ into [0, 2π) and maps it to a fractional sample index for linear
            // interpolation.
            double t = ((psi % (2 * Math.PI)) + 2 * Math.PI) % (2 * Math.PI) / (2 * Math.PI) * (a.length - 1);
            int i = (int) Math.floor(t);
            if (i >= a.length - 1) {
                return a[a.length - 1];
            }
            double f = t - i;
            return a[i] * (1 - f) + a[i + 1] * f;
        }
    }

    /**
     * Access-ordered map with eviction above 48 entries gives a least-recently-used cache; get()
     * reorders entries, which is why solve is synchronized.
     */
    private static final Map<String, Result> CACHE = new LinkedHashMap<String, Result>(32, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Result> e) {
            return size() > 48;
        }
    };

    public static synchronized Result solve(double[] len, double[] pos, int drv, double radius) {
        StringBuilder k = new StringBuilder();
        k.append(drv).append('|').append(radius);
        for (double v : len) {
            k.append('|').append(v);
        }
        // The '#' keeps the length list apart from the position list in the key.
        k.append('#');
        for (double v : pos) {
            k.append('|').append(v);
        }
        Result r = CACHE.get(k.toString());
        // A hit returns the same Result instance, arrays included, to every caller with that
        // geometry.
        if (r != null) {
            return r;
        }
        r = compute(len, pos, drv, radius);
        CACHE.put(k.toString(), r);
        return r;
    }

    private static Result compute(double[] len, double[] pos, int drv, double a) {
        int n = len.length;
        Result r = new Result();
        r.n = n;
        r.drv = drv;
        r.len = len.clone();
        r.pos = pos.clone();
        double[] h = new double[n];
        for (int i = 0; i < n; i++) {
            h[i] = len[i] / 2.0;
        }

        NDoubleComplex[][] z = new NDoubleComplex[n][n];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                // On the diagonal the wire radius stands in for the spacing to give the self
                // impedance.
                double d = (i == j) ? a : Math.abs(pos[i] - pos[j]);
                z[i][j] = zmut(h[i], h[j], d);
            }
        }
        NDoubleComplex[] v = new NDoubleComplex[n];
        for (int i = 0; i < n; i++) {
            v[i] = NDoubleComplex.of(i == drv ? 1.0 : 0.0, 0.0);
        }
        NDoubleComplex[] cur = solveLinear(z, v);
        // Zin is taken before normalisation; ref is saved first because the loop overwrites
        // cur[drv] with 1.
        r.zin = NDoubleComplex.of(1.0, 0.0).divideDoubleComplex(cur[drv]);
        NDoubleComplex ref = cur[drv];
        for (int i = 0; i < n; i++) {
            cur[i] = cur[i].divideDoubleComplex(ref);
        }
        r.cur = cur;
        r.g90 = new double[n];
        for (int i = 0; i < n; i++) {
            r.g90[i] = elemFactor(h[i], 0);
        }

        // Directivity by numerical integration over the sphere
        int nt = 90, np = 72;
        double umax = 0, integral = 0;
        for (int it = 0; it <= nt; it++) {
            double th = Math.PI * it / nt;
            double sth = Math.sin(th), cth = Math.cos(th);
            double rowSum = 0;
            for (int ip = 0; ip < np; ip++) {
                double ph = 2 * Math.PI * ip / np;
                NDoubleComplex e = NDoubleComplex.of(0, 0);
                for (int i = 0; i < n; i++) {
                    double g = elemFactor(h[i], cth);
                    // Dipoles lie along z and are spaced on x, so the phase is k·x·sinθ·cosφ.
                    e = e.addDoubleComplex(cur[i].multiplyDoubleComplex(NDoubleComplex.ofPolar(1, 2 * Math.PI * pos[i] * sth * Math.cos(ph))).multiplyDouble(g));
                }
                double u = e.realValue() * e.realValue() + e.imagValue() * e.imagValue();
                umax = Math.max(umax, u);
                rowSum += u;
            }
            // Trapezoid rule in θ: the pole rows get half weight, and sinθ is the surface element.
            double wgt = (it == 0 || it == nt) ? 0.5 : 1.0;
            integral += wgt * rowSum * sth * (Math.PI / nt) * (2 * Math.PI / np);
        }
        r.directivity = (integral > 0) ? 4 * Math.PI * umax / integral : 1.0;

        // Principal-plane pattern cuts and peak field of the H-plane cut
        int ns = 360;
        double[] hArr = new double[ns + 1], eArr = new double[ns + 1];
        double peak = 0;
        for (int s = 0; s <= ns; s++) {
            double psi = 2 * Math.PI * s / ns;
            hArr[s] = cut(cur, pos, h, psi, false).absDouble();
            eArr[s] = cut(cur, pos, h, psi, true).absDouble();
            peak = Math.max(peak, hArr[s]);
        }
        r.fieldPeak = peak;
        // sqrt(umax) is the peak field over the sphere; the floor avoids dividing by zero for a
        // null pattern.
        double norm = Math.max(Math.sqrt(umax), 1e-12);
        r.patH = new double[ns + 1];
        r.patE = new double[ns + 1];
        for (int s = 0; s <= ns; s++) {
            r.patH[s] = hArr[s] / norm;
            r.patE[s] = eArr[s] / norm;
        }
        // Compares ψ = 0 (+x) with ψ = π (-x); the floors keep log10 finite when a field is zero.
        r.frontToBackDb = 20 * Math.log10(Math.max(hArr[0], 1e-9) / Math.max(hArr[ns / 2], 1e-9));
        // 3 dB beamwidth around the H-plane max
        int m = 0;
        // Sample ns repeats sample 0, so the search stops before it.
        for (int s = 1; s < ns; s++) {
            if (hArr[s] > hArr[m]) {
                m = s;
            }
        }
        int lo = 0, hi = 0;
        while (lo < ns && hArr[Math.floorMod(m - lo, ns)] >= peak / Math.sqrt(2)) {
            lo++;
        }
        while (hi < ns && hArr[Math.floorMod(m + hi, ns)] >= peak / Math.sqrt(2)) {
            hi++;
        }
        // lo and hi both count the peak sample itself, hence the -1. With five samples above -3 dB
        // on each side, lo = hi = 6, giving 11 samples, i.e. 11°. A cut that never drops 3 dB runs
        // both counters to ns, so the width is capped at the full circle.
        r.hpbwDeg = Math.min(360.0, (lo + hi - 1) * 360.0 / ns);
        return r;
    }

    private static NDoubleComplex cut(NDoubleComplex[] cur, double[] pos, double[] h, double psi, boolean eplane) {
        // H-plane is θ = 90° with ψ as φ; the E-plane cut lies in the x-z plane, with ψ measured
        // from +x, so cosθ = sin ψ.
        double cth = eplane ? Math.sin(psi) : 0;
        NDoubleComplex e = NDoubleComplex.of(0, 0);
        for (int i = 0; i < cur.length; i++) {
            double g = elemFactor(h[i], cth);
            e = e.addDoubleComplex(cur[i].multiplyDoubleComplex(NDoubleComplex.ofPolar(1, 2 * Math.PI * pos[i] * Math.cos(psi))).multiplyDouble(g));
        }
        return e;
    }

    public static double elemFactor(double h, double cosTheta) {
        double sinT = Math.sqrt(Math.max(0, 1 - cosTheta * cosTheta));
        // Along the wire axis the factor is taken as 0, avoiding 0/0.
        if (sinT < 1e-9) {
            return 0;
        }
        double kh = 2 * Math.PI * h;
        return (Math.cos(kh * cosTheta) - Math.cos(kh)) / (Math.sin(kh) * sinT);
    }

    /** Mutual (or, with d = radius, self) impedance of two sinusoidal-current dipoles, by Simpson integration. */
    public static NDoubleComplex zmut(double hi, double hj, double d) {
        int n = 400;
        double k = 2 * Math.PI;
        double dz = 2 * hj / n;
        double sr = 0, si = 0;
        double ch = Math.cos(k * hi);
        for (int i = 0; i <= n; i++) {
            double zz = -hj + i * dz;
            double r1 = Math.sqrt(d * d + (zz - hi) * (zz - hi));
            double r2 = Math.sqrt(d * d + (zz + hi) * (zz + hi));
            double r0 = Math.sqrt(d * d + zz * zz);
            double br = Math.cos(k * r1) / r1 + Math.cos(k * r2) / r2 - 2 * ch * Math.cos(k * r0) / r0;
            double bi = -(Math.sin(k * r1) / r1 + Math.sin(k * r2) / r2 - 2 * ch * Math.sin(k * r0) / r0);
            // These two lines form -j30 times the complex bracket, the near-field E_z of the
            // sinusoidal dipole of half-length hi.
            double er = 30 * bi, ei = -30 * br;
            double sn = Math.sin(k * (hj - Math.abs(zz)));
            // Simpson weights 1,4,2,…,4,1 need an even interval count, so n must stay even.
            double wgt = (i == 0 || i == n) ? 1 : ((i % 2 == 1) ? 4 : 2);
            sr += wgt * er * sn;
            si += wgt * ei * sn;
        }
        // Dividing by the sines refers the impedance to the base currents; it is infinite when
        // either half-length is a multiple of half a wavelength (e.g. h = 0.5).
        double scale = -(dz / 3) / (Math.sin(k * hi) * Math.sin(k * hj));
        return NDoubleComplex.of(sr * scale, si * scale);
    }

    private static NDoubleComplex[] solveLinear(NDoubleComplex[][] a, NDoubleComplex[] b) {
        int n = b.length;
        // Works on an augmented copy, so a and b are left unchanged.
        NDoubleComplex[][] m = new NDoubleComplex[n][n + 1];
        for (int i = 0; i < n; i++) {
            System.arraycopy(a[i], 0, m[i], 0, n);
            m[i][n] = b[i];
        }
        for (int c = 0; c < n; c++) {
            int piv = c;
            for (int r = c + 1; r < n; r++) {
                // Partial pivoting by complex magnitude.
                if (m[r][c].absDouble() > m[piv][c].absDouble()) {
                    piv = r;
                }
            }
            NDoubleComplex[] tmp = m[c];
            m[c] = m[piv];
            m[piv] = tmp;
            for (int r = c + 1; r < n; r++) {
                NDoubleComplex f = m[r][c].divideDoubleComplex(m[c][c]);
                for (int k = c; k <= n; k++) {
                    m[r][k] = m[r][k].subtractDoubleComplex(f.multiplyDoubleComplex(m[c][k]));
                }
            }
        }
        NDoubleComplex[] x = new NDoubleComplex[n];
        for (int i = n - 1; i >= 0; i--) {
            NDoubleComplex s = m[i][n];
            for (int k = i + 1; k < n; k++) {
                s = s.subtractDoubleComplex(m[i][k].multiplyDoubleComplex(x[k]));
            }
            x[i] = s.divideDoubleComplex(m[i][i]);
        }
        return x;
    }
}
