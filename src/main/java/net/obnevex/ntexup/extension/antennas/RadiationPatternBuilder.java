/*
 * Registers a node named radiation-pattern and paints a polar plot for a linear antenna array: the
 * product of the normalized array factor and the element pattern factor over −90° to +90°, with 0°
 * pointing up. build declares the accepted parameters and hands rendering to render, which skips
 * tiny bounds and runs renderBody inside a clip. renderBody reads the model through ArrayConfig
 * and its options through Props. It then paints back to front: background, rings, spokes, filled
 * and stroked curve, steering spoke, half-power arc, null marks, title and metrics line.
 * patternRadius maps each sample to a radius fraction in linear or dB mode, and font builds the
 * text fonts.
 */
package net.obnevex.ntexup.extension.antennas;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.List;

import net.obnevex.ntexup.api.document.elem2d.NTxBounds2D;
import net.obnevex.ntexup.api.engine.NTxNodeBuilderContext;
import net.obnevex.ntexup.api.extension.NTxNodeBuilder;
import net.obnevex.ntexup.api.renderer.NTxGraphics;
import net.obnevex.ntexup.api.renderer.NTxRendererContext;
import net.obnevex.ntexup.extension.antennas.phys.ArrayTapers;
import net.obnevex.ntexup.extension.antennas.phys.LinearArrayModel;

/**
 * NodeBuilder {@code radiation-pattern} — renders the far-field array-factor lobe diagram of a
 * {@link LinearArrayModel}.
 *
 * <h3>Modes</h3>
 * <ul>
 *   <li><b>Linear scale</b> ({@code db-scale=false}, default): the pattern amplitude IS the radius,
 *       normalised so the peak touches the edge of the plot area.  Side lobes appear as smaller
 *       petals beyond the main beam.  Concentric rings at 25 / 50 / 71 % are drawn as a faint grid.</li>
 *   <li><b>dB scale</b> ({@code db-scale=true}): polar dB display from {@code db-floor} to 0 dB
 *       on the outer ring — side-lobe structure visible; −3 dB half-power drawn on the beam.</li>
 * </ul>
 *
 * <h3>Superposed markers</h3>
 * <ul>
 *   <li><b>Steering direction</b> — dashed spoke + filled dot on the outer ring.</li>
 *   <li><b>Half-power arc</b> — short arc at the −3 dB radius spanning the half-power beam width.</li>
 *   <li><b>Null directions</b> — × marks at each physical null of the pattern.</li>
 * </ul>
 *
 * <h3>Header / metrics bar</h3>
 * <p>An optional title and a live metrics string
 * (N, d/λ, θ0, HPBW, taper, element pattern).  Toggle with {@code show-header=false}.
 */
public class RadiationPatternBuilder implements NTxNodeBuilder {

    /**
     * Alpha levels passed with a base color to PanelTheme.translucent. The STRONG variants go with
     * the 0 dB ring and the major spokes, and the HDR pair with the header-fill and header-border
     * colors.
     */
    private static final int PATTERN_FILL_ALPHA = 80;
    private static final int GRID_ALPHA         = 60;
    private static final int GRID_STRONG_ALPHA  = 120;
    private static final int RING_LBL_ALPHA     = 150;
    private static final int SPOKE_ALPHA        = 55;
    private static final int SPOKE_STRONG_ALPHA = 110;
    private static final int HDR_FILL_ALPHA     = 210;
    private static final int HDR_BORDER_ALPHA   = 180;

    /**
     * Default colors in pairs: the D_ and L_ constants with the same suffix are passed together to
     * Props.color as the two defaults for the matching key.
     */
    private static final Color D_BG        = new Color(0x0F121C);
    private static final Color L_BG        = new Color(0xFFFFFF);
    private static final Color D_GRID      = new Color(0xFFFFFF);
    private static final Color L_GRID      = new Color(0x37474F);
    private static final Color D_GRID_LBL  = new Color(0xAABED2);
    private static final Color L_GRID_LBL  = new Color(0x546E7A);
    private static final Color D_PATTERN   = new Color(0x00DCFF);
    private static final Color L_PATTERN   = new Color(0x007FB8);
    private static final Color D_FILL      = new Color(0x00B4FF);
    private static final Color L_FILL      = new Color(0x0E7FBE);
    private static final Color D_STEERING  = new Color(0xFFD700);
    private static final Color L_STEERING  = new Color(0xB8860B);
    private static final Color D_HPBW      = new Color(0xFF64FF);
    private static final Color L_HPBW      = new Color(0xB13DB1);
    private static final Color D_NULL      = new Color(0xFF4B4B);
    private static final Color L_NULL      = new Color(0xD32F2F);
    private static final Color D_TITLE     = new Color(0x64DCFF);
    private static final Color L_TITLE     = new Color(0x0B5E83);
    private static final Color D_METRIC    = new Color(0xDCE6F5);
    private static final Color L_METRIC    = new Color(0x2B3B4D);
    /**
     * Local aliases for java.awt.Font style and family constants, used with the font helper.
     */
    private static final int PLAIN      = Font.PLAIN;
    private static final int BOLD       = Font.BOLD;
    private static final String SANS_SERIF = Font.SANS_SERIF;
    private static final String MONOSPACED = Font.MONOSPACED;

    @Override
    public void build(NTxNodeBuilderContext c) {
        // Names in the first matchesNamedPair are value parameters and those after asFlags are
        // boolean flags; render is the callback that paints the node.
        c.id("radiation-pattern")
         .parseParam().matchesNamedPair(
                 "n", "d-lambda", "lambda", "frequency", "steering", "beta",
                 "taper", "chebyshev-sll", "phase", "amplitude", "element-pattern",
                 "title", "samples", "db-floor",
                 "theme", "bg", "grid-color", "grid-label-color", "pattern-color",
                 "pattern-fill", "steering-color", "hpbw-color", "null-color",
                 "title-color", "metric-color", "header-fill", "header-border")
             .asFlags().matchesNamedPair("db-scale", "show-steering", "show-hpbw", "show-nulls", "show-header")
         .end()
         .renderComponent(this::render);
    }

    // ── Top-level renderer ────────────────────────────────────────────────────

    private void render(NTxRendererContext ctx) {
        NTxBounds2D b = ctx.selfBounds2D();
        // Returning here skips drawContour as well, so a box of 12 pixels or less on either side
        // shows nothing at all.
        if (b.widthX() <= 12 || b.widthY() <= 12) {
            return;
        }
        ctx.withinClip(b, this::renderBody);
        // The contour is drawn after the clipped body and outside the withinClip callback.
        ctx.drawContour();
    }

    // ── Content ───────────────────────────────────────────────────────────────

    private void renderBody(NTxRendererContext ctx) {
        NTxBounds2D b = ctx.selfBounds2D();
        NTxGraphics g = ctx.graphics();

        final double x0 = b.minX(), y0 = b.minY();
        final double w  = b.widthX(), h = b.widthY();
        // Same size guard as render, checked against the bounds read here.
        if (w <= 12 || h <= 12) {
            return;
        }

        // ── Model & props ─────────────────────────────────────────────────────
        LinearArrayModel model = ArrayConfig.model(ctx);
        final boolean dbScale       = Props.bool(ctx, "db-scale", false);
        // db-floor is capped at −5, so (value − dbFloor)/(−dbFloor) below never divides by zero;
        // e.g. a value of −2 becomes −5, and the default is −30.
        final double  dbFloor       = Math.min(-5, Props.dbl(ctx, "db-floor", -30));
        // samples is clamped to 120…3600 (default 720); the curve loop uses samples + 1 points, so
        // 720 gives one point every 0.25°.
        final int     samples       = Math.max(120, Math.min(3600, Props.integer(ctx, "samples", 720)));
        final boolean showSteering  = Props.bool(ctx, "show-steering", true);
        final boolean showHpbw      = Props.bool(ctx, "show-hpbw",     true);
        final boolean showNulls     = Props.bool(ctx, "show-nulls",    true);
        final boolean showHeader    = Props.bool(ctx, "show-header",   true);
        final String  title         = Props.string(ctx, "title", "Diagramme de rayonnement");

        // ── Theme ─────────────────────────────────────────────────────────────
        final Color panelBg     = Props.color(ctx, "bg",           D_BG,        L_BG);
        final Color gridColor   = PanelTheme.translucent(Props.color(ctx, "grid-color", D_GRID, L_GRID),         GRID_ALPHA);
        final Color gridStrong  = PanelTheme.translucent(Props.color(ctx, "grid-color", D_GRID, L_GRID),         GRID_STRONG_ALPHA);
        final Color gridLbl     = PanelTheme.translucent(Props.color(ctx, "grid-label-color", D_GRID_LBL, L_GRID_LBL), RING_LBL_ALPHA);
        final Color patternColor= Props.color(ctx, "pattern-color",  D_PATTERN,   L_PATTERN);
        final Color patternFill = PanelTheme.translucent(Props.color(ctx, "pattern-fill", D_FILL, L_FILL),        PATTERN_FILL_ALPHA);
        final Color steeringColor=Props.color(ctx, "steering-color", D_STEERING,  L_STEERING);
        final Color hpbwColor   = Props.color(ctx, "hpbw-color",     D_HPBW,      L_HPBW);
        final Color nullColor   = Props.color(ctx, "null-color",     D_NULL,      L_NULL);
        final Color titleColor  = Props.color(ctx, "title-color",    D_TITLE,     L_TITLE);
        final Color metricColor = Props.color(ctx, "metric-color",   D_METRIC,    L_METRIC);
        final Color headerFill  = PanelTheme.translucent(Props.color(ctx, "header-fill", D_BG, L_BG),             HDR_FILL_ALPHA);
        final Color headerBorder= PanelTheme.translucent(Props.color(ctx, "header-border", D_STEERING, L_STEERING), HDR_BORDER_ALPHA);

        // ── Background ────────────────────────────────────────────────────────
        g.setPaint(panelBg);
        g.fillRect(x0, y0, w, h);

        // ── Layout ────────────────────────────────────────────────────────────
        boolean  hasTitle = showHeader && title != null && !title.trim().isEmpty();
        double   titleH   = hasTitle ? h * 0.07 : 0;
        double   metricH  = showHeader ? h * 0.06 : 0;
        // Worked layout for a 600×400 box with header: titleH 28, metricH 24, 1.5 % gaps of 6, so
        // plotTop = y0+34, plotBot = y0+370, plotH 336, cx = x0+300, cy = y0+202.
        double   plotTop  = y0 + titleH + h * 0.015;
        double   plotBot  = y0 + h - metricH - h * 0.015;
        double   plotH    = plotBot - plotTop;
        double   cx       = x0 + w / 2.0;
        double   cy       = plotTop + plotH / 2.0;
        // margin is max(20, 4 % of h) but never wider than w; in the example margin 20 gives R =
        // max(10, 168 − 20) = 148, and R never drops below 10 pixels.
        double   margin   = Math.min(w, Math.max(20, h * 0.04));
        double   R        = Math.max(10, (Math.min(w, plotH) / 2.0) - margin);

        // ── Determine concentric ring levels ──────────────────────────────────
        // In linear mode: beam-fraction rings (0.25, 0.5, 0.707).
        // In dB mode:     0 dB, -3 dB and level rings at round multiples of 10 dB.
        List<Double> rings = new ArrayList<>();
        rings.add(0.0);  // outer 0 dB ring in dB mode (skipped as the center in linear mode)
        if (dbScale) {
            rings.add(-3.0); // half-power reference
            // 10 dB rings run from −10 down to and including the floor: a floor of −30 adds −10,
            // −20 and −30, while a floor of −5 adds none.
            for (double lvl = -10.0; lvl >= dbFloor; lvl -= 10.0) {
                rings.add(lvl);
            }
        } else {
            rings.add(0.25);
            rings.add(0.5);
            rings.add(0.707); // −3 dB beam radius
        }

        // ── Concentric grid + ring labels ─────────────────────────────────────
        g.setStroke(new BasicStroke(1f));
        for (double ring : rings) {
            // In linear mode, ring is a beam fraction; in dB mode convert to pixel fraction first.
            double frac = dbScale ? Math.max(0, Math.min(1, (ring - dbFloor) / (-dbFloor))) : ring;
            // Rings within 2 % of the center are skipped. That covers the linear 0.0 entry and, in
            // dB mode, the ring equal to the floor. With floor −30, −3 dB maps to 27/30 = 0.9 and
            // −10 dB to 20/30 ≈ 0.667.
            if (frac <= 0.02) {
                continue;
            }
            double rr = R * frac;
            // Only the 0.0 entry gets the stronger grid color, and since the linear 0.0 entry is
            // skipped above, only the dB outer ring ever uses it.
            g.setPaint(ring == 0.0 ? gridStrong : gridColor);
            g.drawOval(cx - rr, cy - rr, 2.0 * rr, 2.0 * rr);

            // Label on the -x axis (western edge)
            g.setPaint(gridLbl);
            // Linear labels use three significant digits, so 0.5 prints as 0.500 and 0.707 as
            // 0.707; dB labels are rounded integers such as -10 dB.
            String lbl = dbScale
                    ? String.format("%.0f dB", ring)
                    : String.format("%.3g", ring);
            g.setFont(font(SANS_SERIF, PLAIN, Math.max(9, h * 0.018)));
            double lw = g.getFontMetrics().stringWidth(lbl);
            // The label ends 5 px left of the ring on the horizontal through the center, with its
            // baseline 4 px below it.
            g.drawString(lbl, cx - rr - lw - 5, cy + 4);
        }

        // ── Angular spoke lines every 30° ─────────────────────────────────────
        // theta=0° points straight up on screen
        g.setStroke(new BasicStroke(1f));
        // Spokes at −90, −60, −30, 0, 30, 60 and 90 degrees; the 1e-9 tolerance lets the +90 end
        // pass the comparison even with rounding in the repeated additions.
        for (double t = -90; t <= 90 + 1e-9; t += 30) {
            // Screen mapping used throughout: x = cx + r·sin θ and y = cy − r·cos θ. So 0° is
            // straight up, positive angles go right, and ±90° lie on the horizontal axis.
            double sx = cx + R * Math.sin(Math.toRadians(t));
            double sy = cy - R * Math.cos(Math.toRadians(t));
            // Only multiples of 45 are major, which among these spokes means −90, 0 and 90, and
            // only those get angle labels.
            boolean major = ((int) Math.round(Math.abs(t))) % 45 == 0;
            g.setPaint(major ? gridStrong : gridColor);
            g.drawLine(cx, cy, sx, sy);
            if (major) {
                g.setPaint(gridLbl);
                String lbl = String.format("%.0f°", t);
                // Labels sit 14 px beyond the outer ring and reuse the font last set in the ring
                // loop.
                double lx = cx + (R + 14) * Math.sin(Math.toRadians(t));
                double ly = cy - (R + 14) * Math.cos(Math.toRadians(t)) + 4;
                double lw = g.getFontMetrics().stringWidth(lbl);
                g.drawString(lbl, lx - lw / 2.0, ly);
            }
        }

        // ── Pattern curve (main payload) ──────────────────────────────────────
        Path2D.Double curve = new Path2D.Double();
        boolean first = true;
        // Sweeps θ from −90° to +90° inclusive in steps of 180/samples degrees. Both factors are
        // evaluated at the same angle in radians and their product sets the radius.
        for (int i = 0; i <= samples; i++) {
            double theta  = -90.0 + (double) i / samples * 180.0;
            double af     = model.getNormalizedArrayFactor(Math.toRadians(theta));
            double pat    = model.getElementPatternFactor(Math.toRadians(theta));
            double frac   = patternRadius(af, pat, dbScale, dbFloor);
            double px     = cx + frac * R * Math.sin(Math.toRadians(theta));
            double py     = cy - frac * R * Math.cos(Math.toRadians(theta));
            // The first point starts the path so the whole curve is one continuous polyline.
            if (first) {
                curve.moveTo(px, py);
                first = false;
            } else {
                curve.lineTo(px, py);
            }
        }
        // Filled petals
        Path2D.Double fill = (Path2D.Double) curve.clone();
        fill.lineTo(cx, cy);
        fill.closePath();
        g.setPaint(patternFill);
        g.fill(fill);
        // Stroke on top
        g.setPaint(patternColor);
        g.setStroke(new BasicStroke(2.4f));
        g.draw(curve);

        // ── Steering direction ────────────────────────────────────────────────
        double steeringDeg = model.getSteeringAngleDeg();
        // Read once and shared by the markers and the metrics line; the half-power width is
        // converted from radians to degrees.
        double hpbwDeg     = Math.toDegrees(model.getApproxHpbwRad());
        List<Double> nullsRad = model.getNullAnglesRad();

        if (showSteering) {
            g.setPaint(steeringColor);
            g.setStroke(new BasicStroke(1.8f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
                    10f, new float[]{6f, 4f}, 0f));
            // The spoke ends on the outer ring, which is the full-amplitude radius in linear mode
            // and the 0 dB radius in dB mode.
            double sx = cx + R * Math.sin(Math.toRadians(steeringDeg));
            double sy = cy - R * Math.cos(Math.toRadians(steeringDeg));
            g.drawLine(cx, cy, sx, sy);
            // Dot at the end of the spoke on the outer ring
            g.setStroke(new BasicStroke(1.8f));
            g.fillOval(sx - 4, sy - 4, 8, 8);
            g.drawOval(sx - 4, sy - 4, 8, 8);
        }

        // ── Half-power arc ────────────────────────────────────────────────────
        if (showHpbw && hpbwDeg > 0.05 && hpbwDeg < 180.0) {
            // The radius matches the −3 dB ring: 0.9·R with floor −30, and in linear mode √0.5 ≈
            // 0.707·R, the amplitude at half power.
            double rFrac = dbScale
                    ? Math.max(0, Math.min(1, (-3.0 - dbFloor) / (-dbFloor)))
                    : Math.sqrt(0.5);
            double rr     = R * rFrac;
            // The arc spans the width centred on the steering angle; e.g. steering 20° with a 12°
            // width runs from 14° to 26°, drawn through 25 points.
            double a1     = steeringDeg - hpbwDeg / 2.0;
            double a2     = steeringDeg + hpbwDeg / 2.0;
            Path2D.Double arc = new Path2D.Double();
            int arcSteps  = 24;
            for (int i = 0; i <= arcSteps; i++) {
                double t  = a1 + (double) i / arcSteps * (a2 - a1);
                double ax = cx + rr * Math.sin(Math.toRadians(t));
                double ay = cy - rr * Math.cos(Math.toRadians(t));
                if (i == 0) {
                    arc.moveTo(ax, ay);
                } else {
                    arc.lineTo(ax, ay);
                }
            }
            g.setPaint(hpbwColor);
            g.setStroke(new BasicStroke(1.6f));
            g.draw(arc);
        }

        // ── Null directions ───────────────────────────────────────────────────
        if (showNulls) {
            g.setPaint(nullColor);
            g.setStroke(new BasicStroke(1.6f));
            for (double nr : nullsRad) {
                // Null angles are already in radians. Each is placed 2 px outside the outer ring
                // and marked by two crossing diagonals 8 px wide.
                double sx = cx + (R + 2) * Math.sin(nr);
                double sy = cy - (R + 2) * Math.cos(nr);
                // Draw small × just outside the outer ring
                g.drawLine(sx - 4, sy - 4, sx + 4, sy + 4);
                g.drawLine(sx - 4, sy + 4, sx + 4, sy - 4);
            }
        }

        // ── Header title ──────────────────────────────────────────────────────
        if (hasTitle) {
            g.setFont(font(SANS_SERIF, BOLD, Math.max(11, h * 0.032)));
            g.setPaint(titleColor);
            double tw = g.getFontMetrics().stringWidth(title);
            // Centred horizontally on cx; the baseline at 68 % of the title band puts it about 19
            // px down for a 28 px band.
            g.drawString(title, cx - tw / 2.0, y0 + titleH * 0.68);
        }

        // ── Metrics bar ───────────────────────────────────────────────────────
        if (showHeader) {
            String taper    = Props.string(ctx, "taper", ArrayTapers.UNIFORM);
            double[] amps   = model.getAmplitudes();
            double maxA     = 0;
            for (double a : amps) {
                maxA = Math.max(maxA, a);
            }
            boolean custom  = false;
            // A non-empty explicit amplitude array marks the taper as custom, and that label
            // replaces the taper name in the text.
            double[] explicit = Props.dblArray(ctx, "amplitude");
            if (explicit != null && explicit.length > 0) {
                custom = true;
            }

            String taperTxt = custom ? "personnalisées" : taper;
            // For a Chebyshev taper the side-lobe level is appended to the name, e.g. (-30 dB)
            // with the default.
            if (!custom && ArrayTapers.CHEBYSHEV.equalsIgnoreCase(taper)) {
                taperTxt = taperTxt + String.format("(%.0f dB)", Props.dbl(ctx, "chebyshev-sll", -30));
            }

            String metrics = String.format(
                    "N = %d │ d/λ = %.2f │ θ0 = %.1f° │ HPBW = %.1f° │ Taper = %s │ Élément = %s",
                    model.getNumElements(),
                    model.getDOverLambda(),
                    steeringDeg,
                    hpbwDeg,
                    taperTxt,
                    model.getElementPattern().label()
            );
            g.setFont(font(MONOSPACED, PLAIN, Math.max(9, h * 0.020)));
            g.setPaint(metricColor);
            double tw = g.getFontMetrics().stringWidth(metrics);
            // The baseline sits 55 % of the metrics band above the bottom edge; with a 24 px band
            // that is 13.2 px up.
            g.drawString(metrics, cx - tw / 2.0, y0 + h - metricH * 0.55);
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    /**
     * Convert an array factor magnitude + element pattern factor to a normalised [0,1] radius.
     *
     * @param af       normalised array factor amplitude ∈ [0,1]
     * @param pat      element pattern factor ∈ [0,1]
     * @param dbScale  whether to use the dB scale
     * @param dbFloor  lower dB bound (negative number, e.g. −30)
     * @return         radial fraction ∈ [0,1]
     */
    private static double patternRadius(double af, double pat, boolean dbScale, double dbFloor) {
        // Linear mode uses the product itself as the radius, clamped to [0,1].
        if (!dbScale) {
            return Math.max(0, Math.min(1, af * pat));
        }
        double v  = af * pat;
        // Values under 1e-5, including zero where log10 would give negative infinity, go straight
        // to the floor. E.g. v = 0.5 gives −6.02 dB, which with floor −30 maps to 23.98/30 ≈ 0.80
        // instead of 0.5 in linear mode.
        double db = v < 1e-5 ? dbFloor : Math.max(dbFloor, 20.0 * Math.log10(v));
        return Math.max(0, Math.min(1, (db - dbFloor) / (-dbFloor)));
    }

    private static Font font(String family, int style, double sizePx) {
        // Sizes are rounded to whole points with a minimum of 7; e.g. the ring label size max(9,
        // 0.018·h) is 9 for h = 400.
        return new Font(family, style, Math.max(7, (int) Math.round(sizePx)));
    }
}
