package net.obnevex.ntexup.extension.antennas.phys;

import java.util.Arrays;

/**
 * Array amplitude-taper weights: uniform, binomial, Chebyshev (equal side
 * lobes), triangular and the classic window functions.
 *
 * <p>Weight vectors are normalized to peak 1, in element order 1..n.</p>
 */
public final class ArrayTapers {

    private ArrayTapers() {
    }

    /**
     * Canonical taper names.
     */
    public static final String UNIFORM = "uniform";
    public static final String BINOMIAL = "binomial";
    public static final String CHEBYSHEV = "chebyshev";
    public static final String TRIANGULAR = "triangular";
    public static final String HANN = "hann";
    public static final String HAMMING = "hamming";
    public static final String BLACKMAN = "blackman";

    /**
     * True for names {@link #generate} understands.
     */
    public static boolean isKnown(String name) {
        return UNIFORM.equalsIgnoreCase(name) || BINOMIAL.equalsIgnoreCase(name)
                || CHEBYSHEV.equalsIgnoreCase(name) || TRIANGULAR.equalsIgnoreCase(name)
                || HANN.equalsIgnoreCase(name) || HAMMING.equalsIgnoreCase(name)
                || BLACKMAN.equalsIgnoreCase(name);
    }

    /**
     * Generate {@code n} amplitude weights for the named taper, peak-normalized
     * to 1. Unknown/null names fall back to {@link #UNIFORM}.
     *
     * @param sllDb side-lobe level in dB, <b>positive depth</b> (e.g. 30 for
     *              30 dB below the main lobe); used by {@link #CHEBYSHEV} only.
     *              Magnitude is accepted (a negative input is read as its depth).
     */
    public static double[] generate(String name, int n, double sllDb) {
        if (name == null) {
            return uniform(n);
        }
        // Names are trimmed and matched ignoring case; unknown names fall through to uniform.
        switch (name.trim().toLowerCase()) {
            case BINOMIAL:
                return binomial(n);
            case CHEBYSHEV:
                return chebyshev(n, sllDb);
            case TRIANGULAR:
                return triangular(n);
            case HANN:
                return hann(n);
            case HAMMING:
                return hamming(n);
            case BLACKMAN:
                return blackman(n);
            case UNIFORM:
            default:
                return uniform(n);
        }
    }

    /**
     * All ones — the classic equal-current array.
     */
    public static double[] uniform(int n) {
        // n below 1 still yields one element.
        double[] a = new double[Math.max(1, n)];
        Arrays.fill(a, 1d);
        return a;
    }

    /**
     * Pascal row (no side lobes); very broad main beam.
     */
    public static double[] binomial(int n) {
        n = Math.max(1, n);
        double[] a = new double[n];
        long c = 1;
        a[0] = c;
        for (int k = 1; k < n; k++) {
            // Builds row n−1 of Pascal's triangle, multiplying before dividing so each step stays
            // an exact integer: n = 5 gives 1, 4, 6, 4, 1.
            c = c * (n - k) / k;
            a[k] = c;
        }
        return normalize(a);
    }

    /**
     * Equal-side-lobe taper at {@code sllDb} dB below the main lobe. Weights
     * are solved from samples of the Chebyshev polynomial, peak-normalized.
     */
    public static double[] chebyshev(int n, double sllDb) {
        n = Math.max(1, n);
        // With one or two elements there are no side lobes to shape.
        if (n <= 2) {
            return uniform(n);
        }
        // Depth as a voltage ratio: 30 dB gives r ≈ 31.6, and abs makes −30 read the same.
        double r = Math.pow(10d, Math.abs(sllDb) / 20d);
        // x0 is chosen so that T_{n−1}(x0) = r, putting the main lobe r times above the unit
        // side-lobe ripple.
        double x0 = Math.cosh(acosh(r) / (n - 1));
        boolean even = n % 2 == 0;
        // Symmetry leaves k distinct weights: n = 6 gives 3, n = 7 gives 4.
        int k = even ? n / 2 : n / 2 + 1;
        double[][] m = new double[k][k];
        double[] rhs = new double[k];
        double tDen = chebyshevPoly(n - 1, x0);
        for (int l = 0; l < k; l++) {
            // One equation per sample angle φ_l = π(l + ½)/(2k) in (0, π/2): the symmetric cosine
            // series must equal T_{n−1}(x0·cos φ)/T_{n−1}(x0). Even n uses odd harmonics, odd n
            // even ones.
            double phi = Math.PI * (l + 0.5) / (2 * k);
            for (int i = 0; i < k; i++) {
                m[l][i] = even ? Math.cos((2 * i + 1) * phi) : Math.cos(2 * i * phi);
            }
            rhs[l] = chebyshevPoly(n - 1, x0 * Math.cos(phi)) / tDen;
        }
        double[] coeff = solveLinear(m, rhs);
        double[] full = new double[n];
        if (even) {
            for (int i = 0; i < k; i++) {
                // Each coefficient is shared by a mirrored pair, hence the halving; for odd n the
                // center takes coeff[0] whole. For n = 6, i = 0 fills indices 2 and 3, and i = 2
                // fills 0 and 5.
                double amp = coeff[i] / 2;
                full[k - 1 - i] = amp;
                full[k + i] = amp;
            }
        } else {
            full[k - 1] = coeff[0];
            for (int i = 1; i < k; i++) {
                double amp = coeff[i] / 2;
                full[k - 1 - i] = amp;
                full[k - 1 + i] = amp;
            }
        }
        return normalize(full);
    }

    /**
     * Gaussian elimination with partial pivoting (tiny systems only).
     */
    private static double[] solveLinear(double[][] a, double[] b) {
        int n = b.length;
        // Works on an augmented copy, leaving the caller's arrays untouched. Rows above and below
        // each pivot are eliminated, so a diagonal system remains.
        double[][] m = new double[n][n + 1];
        for (int i = 0; i < n; i++) {
            System.arraycopy(a[i], 0, m[i], 0, n);
            m[i][n] = b[i];
        }
        for (int col = 0; col < n; col++) {
            int piv = col;
            for (int row = col + 1; row < n; row++) {
                if (Math.abs(m[row][col]) > Math.abs(m[piv][col])) {
                    piv = row;
                }
            }
            double[] swap = m[col];
            m[col] = m[piv];
            m[piv] = swap;
            for (int row = 0; row < n; row++) {
                if (row == col) {
                    continue;
                }
                double f = m[row][col] / m[col][col];
                for (int c = col; c <= n; c++) {
                    m[row][c] -= f * m[col][c];
                }
            }
        }
        double[] x = new double[n];
        for (int i = 0; i < n; i++) {
            x[i] = m[i][n] / m[i][i];
        }
        return x;
    }

    private static double chebyshevPoly(int m, double x) {
        if (m == 0) {
            return 1d;
        }
        if (m == 1) {
            return x;
        }
        double t0 = 1d, t1 = x;
        for (int i = 2; i <= m; i++) {
            // Recurrence T_i = 2x·T_{i−1} − T_{i−2}, also valid for |x| > 1, as x0 is.
            double t2 = 2 * x * t1 - t0;
            t0 = t1;
            t1 = t2;
        }
        return t1;
    }

    /**
     * Defined for x ≥ 1; r is always at least 1 here.
     */
    private static double acosh(double x) {
        return Math.log(x + Math.sqrt(x * x - 1));
    }

    /**
     * Triangular (Bartlett) window, peak-normalized weights.
     */
    public static double[] triangular(int n) {
        n = Math.max(1, n);
        double[] a = new double[n];
        // n − 1 is floored at 1 to avoid dividing by zero when n = 1.
        double den = Math.max(1, n - 1);
        for (int k = 0; k < n; k++) {
            // Endpoints fall to 0: n = 5 gives 0, 0.5, 1, 0.5, 0.
            a[k] = 1d - Math.abs(2 * k - (n - 1)) / den;
        }
        return normalize(a);
    }

    /**
     * Symmetric Hann window, peak-normalized weights.
     */
    public static double[] hann(int n) {
        n = Math.max(1, n);
        double[] a = new double[n];
        double den = Math.max(1, n - 1);
        for (int k = 0; k < n; k++) {
            // For n = 1 this gives 0, which normalize turns into {1}; the same holds for blackman.
            a[k] = 0.5 * (1d - Math.cos(2 * Math.PI * k / den));
        }
        return normalize(a);
    }

    /**
     * Symmetric Hamming window, peak-normalized weights.
     */
    public static double[] hamming(int n) {
        n = Math.max(1, n);
        double[] a = new double[n];
        double den = Math.max(1, n - 1);
        for (int k = 0; k < n; k++) {
            // The endpoints stay at 0.08, not 0.
            a[k] = 0.54 - 0.46 * Math.cos(2 * Math.PI * k / den);
        }
        return normalize(a);
    }

    /**
     * Symmetric Blackman window, peak-normalized weights.
     */
    public static double[] blackman(int n) {
        n = Math.max(1, n);
        double[] a = new double[n];
        double den = Math.max(1, n - 1);
        for (int k = 0; k < n; k++) {
            a[k] = 0.42 - 0.5 * Math.cos(2 * Math.PI * k / den)
                    + 0.08 * Math.cos(4 * Math.PI * k / den);
        }
        return normalize(a);
    }

    private static double[] normalize(double[] a) {
        double max = 0;
        for (double v : a) {
            max = Math.max(max, Math.abs(v));
        }
        // An all-zero vector becomes all ones instead of dividing by zero. Scaling is done in
        // place and the same array is returned.
        if (max < 1e-12) {
            Arrays.fill(a, 1d);
            return a;
        }
        for (int i = 0; i < a.length; i++) {
            a[i] /= max;
        }
        return a;
    }
}
