/*
 * Gathers the static helpers that antenna renderers share. These are a parameter-name list built
 * on a common group, typed node-property reads with defaults, and the presentation mode and style
 * taken from the renderer context. It also draws strokes, text, arrows, field maps, wave rings,
 * rays and polar charts, and does pattern math. A renderer typically calls mode() for
 * print/animate flags, the phase wt and show tokens, and style() for paints and sizes. It then
 * samples a pattern with sampleAxi into a normalized 361-point array that axiAt, the axi* metrics
 * and axisField read. No state is kept between calls.
 */
package net.obnevex.ntexup.extension.antennas.phys;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.geom.GeneralPath;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.DoubleUnaryOperator;

import net.obnevex.ntexup.api.document.node.NTxNode;
import net.obnevex.ntexup.api.eval.NTxValue;
import net.obnevex.ntexup.api.renderer.NTxGraphics;
import net.obnevex.ntexup.api.renderer.NTxRendererContext;

/**
 * Shared helpers for the antenna renderers: the common parameter set,
 * property accessors, field sampling and polar/arrow drawing.
 *
 * <p>Every renderer contributes its own node-specific parameters on top of the
 * {@link #COMMON} group.
 */
public final class AntennaKit {

    private AntennaKit() {
    }

    // ------------------------------------------------------------------ params

    private static final String[] COMMON = {
            "show", "show-print", "show-animate", "phase", "phase-print", "animate-period",
            "lang",
            "wire-color", "text-color", "grid-color", "pattern-color",
            "wave-color", "wave-neg-color", "charge-pos-color", "charge-neg-color",
            "line-width", "wire-width", "font-size",
            "wave-count", "wave-style", "wave-cell", "wave-rings", "rays",
            "pattern-scale", "pattern-width", "bulge", "arrows"};

    /**
     * Common antenna parameters followed by the node-specific ones.
     */
    public static String[] params(String... extra) {
        // The result holds the 27 COMMON names first, then the extras in the order given;
        // params("feed") returns 28 names ending in "feed".
        String[] out = new String[COMMON.length + extra.length];
        System.arraycopy(COMMON, 0, out, 0, COMMON.length);
        System.arraycopy(extra, 0, out, COMMON.length, extra.length);
        return out;
    }

    // --------------------------------------------------------------- accessors

    public static double dbl(NTxNode n, String name, double def) {
        // Each accessor converts the raw property through NTxValue and falls back to def when the
        // conversion yields no value.
        return NTxValue.of(n.getPropertyValue(name)).asDouble().orElse(def);
    }

    public static String str(NTxNode n, String name, String def) {
        return NTxValue.of(n.getPropertyValue(name)).asString().orElse(def);
    }

    public static boolean bool(NTxNode n, String name, boolean def) {
        return NTxValue.of(n.getPropertyValue(name)).asBoolean().orElse(def);
    }

    public static Paint paint(NTxNode n, String name, Paint def) {
        return NTxValue.of(n.getPropertyValue(name)).asPaint().orElse(def);
    }

    /**
     * Tolerant number-list parse ("0.25, 0.15 0.1").
     */
    public static double[] list(NTxNode n, String name, double[] def) {
        String s = str(n, name, null);
        if (s == null || s.trim().isEmpty()) {
            return def;
        }
        // Brackets and parentheses are stripped, then tokens split on commas, semicolons or
        // whitespace: "(0.25, 0.15 0.1)" becomes {0.25, 0.15, 0.1}. Any unparsable token makes the
        // whole call return def, never a partial array.
        String[] t = s.trim().replaceAll("[()\\[\\]]", "").split("[,;\\s]+");
        double[] out = new double[t.length];
        try {
            for (int i = 0; i < t.length; i++) {
                out[i] = Double.parseDouble(t[i]);
            }
        } catch (NumberFormatException e) {
            return def;
        }
        return out;
    }

    /**
     * Normalize a free-text value ("Z0", "0.5λ") for keyword matching.
     */
    public static String norm(String s) {
        // Lowercases with Locale.ROOT, then keeps only a-z, digits and dots: "Z0" gives "z0",
        // "0.5λ" gives "0.5"; null gives "".
        return s == null ? "" : s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9.]", "");
    }

    public static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    public static String fmt(double v, int decimals) {
        return String.format(Locale.ROOT, "%." + decimals + "f", v);
    }

    public static String tr(String lang, String en, String fr) {
        // Any lang other than "fr" (case-insensitive), null included, selects the English text.
        return "fr".equalsIgnoreCase(lang) ? fr : en;
    }

    // --------------------------------------------------------------------- Mode

    public static final class Mode {

        /**
         * print, anim and live are derived in mode(): anim is never true in print, and live
         * additionally needs the page to be showing.
         */
        public boolean print;
        public boolean anim;
        public boolean live;
        /**
         * Time phase wt in radians.
         */
        public double wt;
        /**
         * Lowercased tokens in the order first added, as built by parseShow.
         */
        public Set<String> show;
    }

    /**
     * Presentation state: print/animate flags, clock phase and the token set
     * selected by the relevant show spec (screen / print / animate).
     */
    public static Mode mode(NTxRendererContext rc, String defaultShow, String allKeys) {
        NTxNode node = rc.node();
        Mode m = new Mode();
        m.print = rc.isPrint();
        // Print wins over animation so a printed page stays static.
        m.anim = rc.isAnimate() && !m.print;
        m.live = m.anim && rc.isPageShowing();
        double periodMs = dbl(node, "animate-period", 2000);
        // A zero or negative period would break the modulo below, so it falls back to 2000 ms.
        if (periodMs <= 0) {
            periodMs = 2000;
        }
        double deg = dbl(node, "phase", 0);
        if (m.print) {
            // In print, "phase-print" is read first, falling back to "phase"; both are degrees.
            deg = dbl(node, "phase-print", deg);
        }
        m.wt = Math.toRadians(deg);
        if (m.live) {
            double elapsedMs = rc.pageElapsedSeconds() * 1000.0;
            // Adds the elapsed fraction of one period: period 2000 ms and 2.5 s elapsed give 2500
            // % 2000 = 500, so wt grows by 2π·0.25 = π/2.
            m.wt += 2.0 * Math.PI * ((elapsedMs % periodMs) / periodMs);
        }
        String base = str(node, "show", defaultShow);
        String spec = base;
        if (m.print) {
            // The word "base" expands to the screen spec: show="wire,field" with show-print="base
            // -field" becomes "wire,field -field", giving {wire}.
            spec = str(node, "show-print", base).replaceAll("\\bbase\\b", base);
        } else if (m.anim) {
            spec = str(node, "show-animate", base).replaceAll("\\bbase\\b", base);
        }
        m.show = parseShow(spec, allKeys);
        return m;
    }

    /**
     * Tokens apply left to right: "all" adds every comma-separated key of allKeys, "-x" removes x
     * if already present, others are added; the LinkedHashSet ignores duplicates and keeps
     * first-insertion order, so "-a all" still contains a.
     */
    static Set<String> parseShow(String spec, String allKeys) {
        Set<String> out = new LinkedHashSet<>();
        for (String tok : spec.toLowerCase(Locale.ROOT).split("[,;\\s]+")) {
            if (tok.isEmpty()) {
                continue;
            }
            if (tok.equals("all")) {
                for (String a : allKeys.split(",")) {
                    out.add(a);
                }
            } else if (tok.startsWith("-")) {
                out.remove(tok.substring(1));
            } else {
                out.add(tok);
            }
        }
        return out;
    }

    // -------------------------------------------------------------------- Style

    public static final class Style {

        public Paint current;
        public Paint wire;
        public Paint pos;
        public Paint neg;
        public Paint wavePos;
        public Paint waveNeg;
        public Paint pattern;
        public Paint grid;
        public Paint text;
        public float lineW;
        public float wireW;
        public int fontSize;
        public String lang;
    }

    /**
     * Colors, widths, font size and language from the node properties, with
     * defaults.
     */
    public static Style style(NTxRendererContext rc, double h) {
        NTxNode n = rc.node();
        Style s = new Style();
        // The wire-current paint comes from the context's line color, not from a node property.
        s.current = rc.getLineColor(true);
        s.wire = paint(n, "wire-color", Color.DARK_GRAY);
        s.pos = paint(n, "charge-pos-color", new Color(0xD32F2F));
        s.neg = paint(n, "charge-neg-color", new Color(0x1976D2));
        s.wavePos = paint(n, "wave-color", new Color(0xE65100));
        s.waveNeg = paint(n, "wave-neg-color", new Color(0x0277BD));
        s.pattern = paint(n, "pattern-color", new Color(0x2E7D32));
        s.grid = paint(n, "grid-color", new Color(128, 128, 128));
        s.text = paint(n, "text-color", Color.DARK_GRAY);
        s.lineW = (float) dbl(n, "line-width", 2.0);
        s.wireW = (float) dbl(n, "wire-width", 3.0);
        // Default font size is 4% of h with a floor of 10, truncated to int: h = 400 gives 16, h =
        // 310 gives 12.
        s.fontSize = (int) dbl(n, "font-size", Math.max(10, h * 0.04));
        s.lang = str(n, "lang", "en");
        return s;
    }

    public static Paint alpha(Paint p, int a) {
        // Only a Color can carry the new alpha, clamped to 0..255; other Paint kinds come back
        // unchanged.
        if (p instanceof Color c) {
            return new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.max(0, Math.min(255, a)));
        }
        return p;
    }

    // ---------------------------------------------------------------- drawing

    public static void stroke(NTxGraphics g, float w) {
        g.setStroke(new BasicStroke(w, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
    }

    public static void strokeButt(NTxGraphics g, float w) {
        // Butt caps end the stroke exactly at the path ends, which fieldMap and rings rely on so
        // adjacent pieces do not overlap.
        g.setStroke(new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
    }

    public static void dashed(NTxGraphics g, float w) {
        // Dash pattern is 6 units drawn, 4 gaps, miter limit 10.
        g.setStroke(new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10,
                new float[]{6, 4}, 0));
    }

    public static void text(NTxGraphics g, String s, double x, double y, int size, Paint p, boolean bold) {
        g.setFont(new Font(Font.SANS_SERIF, bold ? Font.BOLD : Font.PLAIN, size));
        g.setPaint(p);
        g.drawString(s, x, y);
    }

    /**
     * Multi-line text block starting below yTop; lines are {text, Paint, bold}.
     */
    public static void textBlock(NTxGraphics g, double x, double yTop, int fs, List<Object[]> lines) {
        // The first baseline sits one font size below yTop, so text starts under it; each
        // following line is 1.3·fs lower.
        double y = yTop + fs;
        for (Object[] l : lines) {
            // Each entry must be {String, Paint, Boolean} as built by line(), or the casts throw
            // ClassCastException.
            text(g, (String) l[0], x, y, fs, (Paint) l[1], (Boolean) l[2]);
            y += fs * 1.3;
        }
    }

    public static Object[] line(String s, Paint p, boolean bold) {
        return new Object[]{s, p, bold};
    }

    /**
     * Crude text-width estimate from the character count (no font metrics).
     */
    public static double textWidth(String s, int size) {
        // 0.58·size per character: "abc" at size 10 is estimated at 17.4.
        return 0.58 * size * s.length();
    }

    /**
     * Append a line with a V-head from (x1,y1) to (x2,y2) to the given path.
     */
    public static void arrow(GeneralPath p, double x1, double y1, double x2, double y2, double head) {
        double dx = x2 - x1, dy = y2 - y1;
        double len = Math.hypot(dx, dy);
        // Zero-length arrows have no direction, so nothing is appended.
        if (len < 1e-6) {
            return;
        }
        dx /= len;
        dy /= len;
        // The head is capped at 60% of the shaft so short arrows stay readable.
        double hd = Math.min(head, len * 0.6);
        double nx = -dy, ny = dx;
        p.moveTo(x1, y1);
        p.lineTo(x2, y2);
        // Barbs sit hd back along the shaft and 0.6·hd sideways along the normal (−dy, dx): from
        // (0,0) to (10,0) with head 4, the barbs start at (6, 2.4) and (6, −2.4).
        p.moveTo(x2 - dx * hd + nx * hd * 0.6, y2 - dy * hd + ny * hd * 0.6);
        p.lineTo(x2, y2);
        p.lineTo(x2 - dx * hd - nx * hd * 0.6, y2 - dy * hd - ny * hd * 0.6);
    }

    // ------------------------------------------------------ array factor / fields

    /**
     * Sample |f| over 0..π (both ends included), normalized to peak 1.
     */
    public static double[] sampleAxi(DoubleUnaryOperator f) {
        // 360 intervals give 361 samples 0.5° apart; index i corresponds to angle π·i/360.
        int n = 360;
        double[] a = new double[n + 1];
        double max = 0;
        for (int i = 0; i <= n; i++) {
            a[i] = Math.abs(f.applyAsDouble(Math.PI * i / n));
            max = Math.max(max, a[i]);
        }
        // An all-zero pattern is left as zeros instead of dividing by zero.
        if (max > 0) {
            for (int i = 0; i <= n; i++) {
                a[i] /= max;
            }
        }
        return a;
    }

    /**
     * Pattern shape at any angle (fold + linear interpolation).
     */
    public static double axiAt(double[] f, double a) {
        // Folds any angle into 0..π, treating the pattern as symmetric about the axis: −π/2 and
        // 3π/2 both map to π/2.
        a = Math.abs(a % (2 * Math.PI));
        if (a > Math.PI) {
            a = 2 * Math.PI - a;
        }
        double x = (a / Math.PI) * (f.length - 1);
        int i = (int) Math.floor(x);
        // Only a = π reaches the last index, so its sample is returned directly instead of reading
        // past the array.
        if (i >= f.length - 1) {
            return f[f.length - 1];
        }
        double t = x - i;
        return f[i] * (1 - t) + f[i + 1] * t;
    }

    /**
     * Trapezoidal integral of f²·sinθ over 0..π, then D = 2/∫; an isotropic pattern (all ones)
     * integrates to 2 and gives D = 1, and an all-zero one returns 1.0.
     */
    public static double axiDirectivity(double[] f) {
        int n = f.length - 1;
        double d = Math.PI / n;
        double sum = 0;
        for (int i = 0; i < n; i++) {
            double a = f[i] * f[i] * Math.sin(i * d);
            double c = f[i + 1] * f[i + 1] * Math.sin((i + 1) * d);
            sum += 0.5 * (a + c) * d;
        }
        return sum > 0 ? 2.0 / sum : 1.0;
    }

    public static double axiHpbwDeg(double[] f) {
        int n = f.length - 1;
        int m = 0;
        // Strict > keeps the earliest sample of the maximum when several tie.
        for (int i = 1; i <= n; i++) {
            if (f[i] > f[m]) {
                m = i;
            }
        }
        int lo = m, hi = m;
        // Walks outward while power f² ≥ 0.5, stopping on the first sample below half power or at
        // an end; those stop samples are counted in the width, so with 361 samples each index step
        // adds 0.5°.
        while (lo > 0 && f[lo] * f[lo] >= 0.5) {
            lo--;
        }
        while (hi < n && f[hi] * f[hi] >= 0.5) {
            hi++;
        }
        return (hi - lo) * 180.0 / n;
    }

    public static double axiMainLobe(double[] f) {
        int m = 0;
        for (int i = 1; i < f.length; i++) {
            if (f[i] > f[m]) {
                m = i;
            }
        }
        // Angle of the first peak sample in radians: index 180 of 361 gives π/2.
        return m * Math.PI / (f.length - 1);
    }

    /**
     * Field map over the ring r0..rMax: short horizontal dashes, colored by
     * sign, opacity by strength.
     */
    public static void fieldMap(NTxGraphics g, double cx, double cy, double rMax, double r0, double cell,
                                Field f, Paint pos, Paint neg) {
        // Stroke width equals the cell size, so each dash covers one grid cell vertically.
        strokeButt(g, (float) cell);
        GeneralPath dash = new GeneralPath();
        for (double py = cy - rMax; py <= cy + rMax; py += cell) {
            for (double px = cx - rMax; px <= cx + rMax; px += cell) {
                double r = Math.hypot(px - cx, py - cy);
                if (r < r0 || r > rMax) {
                    continue;
                }
                double e = f.at(px, py);
                // Opacity is 240·min(1, |e|); values under 6 (|e| below 0.025) are skipped, and e
                // ≤ 0 uses the neg paint.
                int a = (int) (240 * Math.min(1.0, Math.abs(e)));
                if (a < 6) {
                    continue;
                }
                // One path object is reused for every dash, reset before each.
                dash.reset();
                dash.moveTo(px - cell / 2, py);
                dash.lineTo(px + cell / 2, py);
                g.setPaint(alpha(e > 0 ? pos : neg, a));
                g.draw(dash);
            }
        }
    }

    /**
     * Outgoing wave around (cx,cy) with wavelength lambdaPx pixels: pattern
     * shape taken from pat by the angle from the vertical axis, amplitude
     * falling as r0/r beyond r0, phase wt − 2π·r/λ.
     */
    public static Field axisField(double cx, double cy, double r0, double lambdaPx, double wt, double[] pat) {
        return (px, py) -> {
            // Screen y grows downward, so dy is flipped; atan2(dx, dy) then measures theta from
            // the upward vertical toward +x.
            double dx = px - cx, dy = cy - py;
            double r = Math.hypot(dx, dy);
            double theta = Math.atan2(dx, dy);
            // Inside r0 the amplitude factor is capped at 1, and at r = 0 atan2(0, 0) is 0, so the
            // centre stays finite.
            return axiAt(pat, theta) * Math.min(1.0, r0 / r)
                    * Math.sin(wt - 2 * Math.PI * r / lambdaPx);
        };
    }

    /**
     * Wavefront rings around (cx,cy), half a wavelength apart and drawn only
     * outside r0, alternating pos/neg colors; opacity follows ampOfPsi and
     * fades as r0/r.
     */
    public static void rings(NTxGraphics g, double cx, double cy, double rMax, double r0,
                             double lambdaPx, double wt, Paint pos, Paint neg, float lineW, int maxRings,
                             DoubleUnaryOperator ampOfPsi) {
        double frac = wt / (2 * Math.PI);
        // Rings lie where wt − 2πr/λ = π/2 − πj, the crests (j even, pos) and troughs (j odd,
        // neg); j starts at the first such radius ≥ r0. With r0 = 20, λ = 40, wt = 0: ceil((0.5 +
        // 0.25)·2) = 2, so r = 40·(−0.25 + 1) = 30, then every 20 px.
        int j = (int) Math.ceil((r0 / lambdaPx - frac + 0.25) * 2);
        strokeButt(g, lineW);
        for (int drawn = 0; drawn < maxRings; drawn++, j++) {
            double r = lambdaPx * (frac - 0.25 + 0.5 * j);
            if (r > rMax) {
                break;
            }
            // Guards radii that rounding could still place inside r0; such skipped rings still
            // count toward maxRings.
            if (r < r0) {
                continue;
            }
            Paint base = Math.floorMod(j, 2) == 0 ? pos : neg;
            double fade = Math.min(1.0, r0 / r);
            int seg = 90;
            for (int s = 0; s < seg; s++) {
                double a1 = 2 * Math.PI * s / seg;
                double a2 = 2 * Math.PI * (s + 1) / seg;
                // Each 4° segment's opacity uses ampOfPsi at its midpoint, with ψ
                // counter-clockwise from +x, times fade·235; below 8 it is not drawn.
                int alpha = (int) (235 * ampOfPsi.applyAsDouble((a1 + a2) / 2) * fade);
                if (alpha < 8) {
                    continue;
                }
                GeneralPath piece = new GeneralPath();
                piece.moveTo(cx + r * Math.cos(a1), cy - r * Math.sin(a1));
                piece.lineTo(cx + r * Math.cos(a2), cy - r * Math.sin(a2));
                g.setPaint(alpha(base, alpha));
                g.draw(piece);
            }
        }
    }

    /**
     * Radial arrows starting at rb, length proportional to the pattern value
     * (weak directions skipped). ψ = 0 is +x, angles measured ccw.
     */
    public static void rays(NTxGraphics g, double cx, double cy, double rb, double maxLen, int n,
                            Paint p, float lineW, DoubleUnaryOperator ampOfPsi) {
        // Width is at least 1.5 so rays stay visible with thin line widths.
        stroke(g, Math.max(1.5f, lineW * 0.8f));
        g.setPaint(p);
        GeneralPath path = new GeneralPath();
        for (int k = 0; k < n; k++) {
            double psi = 2 * Math.PI * k / n;
            double f = ampOfPsi.applyAsDouble(psi);
            // Directions below 6% of the peak get no arrow; the head is min(6, 0.4·len), and all
            // arrows collect into one path drawn once.
            if (f < 0.06) {
                continue;
            }
            double dx = Math.cos(psi);
            double dy = -Math.sin(psi);
            double len = maxLen * f;
            arrow(path, cx + dx * rb, cy + dy * rb,
                    cx + dx * (rb + len), cy + dy * (rb + len), Math.min(6.0, len * 0.4));
        }
        g.draw(path);
    }

    // ------------------------------------------------------- polar pattern chart

    /**
     * Polar pattern around (pcx, pcy): light grid (rings at ½ and 1, or 1, ⅔
     * and ⅓ in dB) with axes, then the pattern curve.
     * Amplitude scale: "linear" (default), "power" (squared), or "db"
     * (30 dB range mapped to the radius).
     */
    public static void polar(NTxGraphics g, double pcx, double pcy, double R,
                             DoubleUnaryOperator f, String scale,
                             Paint curve, Paint grid, float lineW) {
        boolean db = "db".equalsIgnoreCase(scale);
        boolean power = "power".equalsIgnoreCase(scale);
        stroke(g, 1f);
        g.setPaint(alpha(grid, 110));
        // In dB mode the rings at 1, ⅔ and ⅓ of R mark 0, −10 and −20 dB under the mapping below.
        double[] rings = db ? new double[]{1.0, 2.0 / 3, 1.0 / 3} : new double[]{0.5, 1.0};
        for (double rr : rings) {
            GeneralPath circle = new GeneralPath();
            for (int s = 0; s <= 72; s++) {
                double a = 2 * Math.PI * s / 72.0;
                double x = pcx + R * rr * Math.cos(a);
                double y = pcy - R * rr * Math.sin(a);
                if (s == 0) {
                    circle.moveTo(x, y);
                } else {
                    circle.lineTo(x, y);
                }
            }
            g.draw(circle);
        }
        GeneralPath axes = new GeneralPath();
        // Axes extend 8% beyond R past the outer ring.
        axes.moveTo(pcx, pcy - R * 1.08);
        axes.lineTo(pcx, pcy + R * 1.08);
        axes.moveTo(pcx - R * 1.08, pcy);
        axes.lineTo(pcx + R * 1.08, pcy);
        g.draw(axes);
        GeneralPath lobe = new GeneralPath();
        int n = 240;
        for (int s = 0; s <= n; s++) {
            double a = 2 * Math.PI * s / n;
            double v = f.applyAsDouble(a);
            if (db) {
                // Maps 0 dB to R and −30 dB to the centre: v = 0.1 (−20 dB) gives ⅓; anything
                // below −30 dB clamps to 0, and the 1e-6 floor avoids log10(0).
                v = Math.max(0.0, (20.0 * Math.log10(Math.max(v, 1e-6)) + 30.0) / 30.0);
            } else if (power) {
                v = v * v;
            }
            double x = pcx + R * v * Math.cos(a);
            double y = pcy - R * v * Math.sin(a);
            if (s == 0) {
                lobe.moveTo(x, y);
            } else {
                lobe.lineTo(x, y);
            }
        }
        stroke(g, lineW);
        g.setPaint(curve);
        g.draw(lobe);
    }

    /**
     * Bessel J1(x), Simpson quadrature of its integral definition.
     */
    public static double j1(double x) {
        int n = 64;
        double h = Math.PI / n;
        double s = 0;
        // J1(x) = (1/π)∫₀^π cos(t − x·sin t) dt, here with 64 even intervals and Simpson weights
        // 1, 4, 2, …, 4, 1; j1(0) integrates cos t and gives 0.
        for (int i = 0; i <= n; i++) {
            double t = i * h;
            double v = Math.cos(t - x * Math.sin(t));
            s += (i == 0 || i == n) ? v : (i % 2 == 1 ? 4 * v : 2 * v);
        }
        return s * h / 3 / Math.PI;
    }

    /**
     * Scalar field sampled at pixel coordinates; fieldMap reads one, and axisField builds one.
     */
    public interface Field {
        double at(double x, double y);
    }
}
