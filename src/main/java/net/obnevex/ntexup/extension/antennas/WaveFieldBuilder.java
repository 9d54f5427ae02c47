/*
 * Renders a linear antenna array's radiated field as a heatmap filling the node's bounds, with
 * optional wavefront rings, steering rays, array axis, element dots, a colorbar and a header card
 * drawn over it. build registers the accepted named parameters and flags and routes rendering to
 * render, which clips to the bounds and hands off to renderBody. renderBody reads the array model
 * and display properties, then fetches a WaveFieldPhasorGrid from the node's render cache through
 * cacheGrid. The grid is rebuilt only when the signature string of its inputs changes. Each frame
 * then only re-colours the cached grid, using the current time phase in instant mode or the steady
 * intensity otherwise.
 */
package net.obnevex.ntexup.extension.antennas;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.function.DoubleUnaryOperator;

import net.obnevex.ntexup.api.document.elem2d.NTxBounds2D;
import net.obnevex.ntexup.api.document.node.NTxNode;
import net.obnevex.ntexup.api.engine.NTxNodeBuilderContext;
import net.obnevex.ntexup.api.extension.NTxNodeBuilder;
import net.obnevex.ntexup.api.renderer.NTxGraphics;
import net.obnevex.ntexup.api.renderer.NTxRendererContext;
import net.obnevex.ntexup.extension.antennas.phys.ColorRamp;
import net.obnevex.ntexup.extension.antennas.phys.LinearArrayModel;
import net.obnevex.ntexup.extension.antennas.phys.WaveFieldPhasorGrid;

/**
 * Plots the radiated field of a linear array.
 *
 * Two modes: {@code instant} (E(x,y,t), oscillating) and
 * {@code intensity} (power |E|^2, steady pattern). The grid is
 * cached and the per-pixel kernel is in {@link WaveFieldPhasorGrid}.
 */
public class WaveFieldBuilder implements NTxNodeBuilder {

    /**
     * Key under which the node's render cache holds a GridCache pairing the grid with the
     * signature it was built from.
     */
    private static final String GRID_CACHE = "ntexup-antennas.wave-field.grid";

    // Overlay alphas (0-255): rings/rays/axis are translucent enough that the
    // heatmap _under_ remains legible.
    private static final int RING_ALPHA = 70;
    /**
     * Both alphas go through PanelTheme.translucent, so any user-supplied ring or ray colour keeps
     * this transparency too.
     */
    private static final int RAY_ALPHA = 80;
    private static final int AXIS_ALPHA = 130;

    // Header chrome alphas.
    private static final int HDR_FILL_ALPHA = 195;
    private static final int HDR_BORDER_ALPHA = 170;

    /**
     * Each D_/L_ pair is passed as the two fallbacks of one Props.color lookup, used when the
     * matching property (bg, ring-color, and so on) is not set.
     */
    private static final Color D_BG = new Color(0x0F121C);
    private static final Color L_BG = new Color(0xffffff);
    private static final Color D_RING = new Color(0x64A0DC);
    private static final Color L_RING = new Color(0x1F5C8E);
    private static final Color D_RAY = new Color(0x64DCFF);
    private static final Color L_RAY = new Color(0x0E7FBE);
    private static final Color D_AXIS = new Color(0xDCE6F5);
    private static final Color L_AXIS = new Color(0x33475C);
    private static final Color D_ELEMENT = new Color(0xFFD700);
    private static final Color L_ELEMENT = new Color(0xB8860B);
    private static final Color D_ELEMENT_STROKE = new Color(0xFFFFFF);
    private static final Color L_ELEMENT_STROKE = new Color(0x263238);
    private static final Color D_LABEL = new Color(0xDCE6F5);
    private static final Color L_LABEL = new Color(0x2B3B4D);

    /**
     * Header colours are also made translucent, with HDR_FILL_ALPHA and HDR_BORDER_ALPHA, when the
     * header is drawn.
     */
    private static final Color D_HDR_FILL = new Color(0x0F1420);
    private static final Color L_HDR_FILL = new Color(0xF1F5F9);
    private static final Color D_HDR_BORDER = new Color(0x4682BE);
    private static final Color L_HDR_BORDER = new Color(0x3B6C99);

    // Instantaneous colour ramps: one for the crest (+), one for the trough (-).
    private static final Color D_CREST_LOW = new Color(0x001F4A);
    private static final Color D_CREST_HIGH = new Color(0x00DCFF);
    private static final Color L_CREST_LOW = new Color(0xDBEEFF);
    private static final Color L_CREST_HIGH = new Color(0x0B7EB2);
    private static final Color D_TROUGH_LOW = new Color(0x2B0A05);
    private static final Color D_TROUGH_HIGH = new Color(0xFF6B4B);
    private static final Color L_TROUGH_LOW = new Color(0xFFE9E2);
    private static final Color L_TROUGH_HIGH = new Color(0xC23B1D);
    // Intensity ramps (low = 0, high = max).
    private static final Color D_POWER_LOW = new Color(0x0A1226);
    private static final Color D_POWER_HIGH = new Color(0xFFE94E);
    private static final Color L_POWER_LOW = new Color(0xEAF0FA);
    private static final Color L_POWER_HIGH = new Color(0xC48A00);

    /**
     * Accepts the named value parameters in the first list and the boolean flags in the second,
     * then routes painting to render; a parameter read by Props must appear in one of these lists
     * to be matched.
     */
    @Override
    public void build(NTxNodeBuilderContext c) {
        c.id("wave-field")
                .parseParam()
                .matchesNamedPair(
                        new String[]{
                                "n", "d-lambda", "lambda", "frequency", "steering", "beta", "taper", "chebyshev-sll",
                                "phase", "amplitude", "element-pattern", "mode",
                                "resolution", "time", "speed",
                                "x-range", "y-range",
                                "instant-scale", "intensity-scale", "distance-eps",
                                "instant-gamma", "intensity-gamma",
                                "title",
                                "theme", "bg", "ring-color", "ray-color", "axis-color",
                                "element-color", "element-stroke", "label-color",
                                "crest-low", "crest-high", "trough-low", "trough-high",
                                "power-low", "power-high",
                                "header-fill", "header-border"
                        }
                ).asFlags().matchesNamedPair(new String[]{
                        "animate", "show-wavefronts", "show-rays",
                        "show-axis", "show-elements", "show-colorbar", "show-header"
                }).end().renderComponent(this::render);
    }

    /**
     * Draws nothing, not even the contour, when either side is 8 units or less.
     */
    private void render(NTxRendererContext ctx) {
        NTxBounds2D b = ctx.selfBounds2D();
        if (b.widthX() <= 8 || b.widthY() <= 8) {
            return;
        }
        // The body paints within the clip of the bounds, so the stretched heatmap and overlays
        // stay inside the frame; the contour is drawn afterwards, on top.
        ctx.withinClip(b, this::renderBody);
        ctx.drawContour();
    }

    private void renderBody(NTxRendererContext ctx) {
        NTxBounds2D b = ctx.selfBounds2D();
        NTxGraphics g = ctx.graphics();
        // The size check is repeated because the body reads its own copy of the bounds.
        final double x0 = b.minX(), y0 = b.minY(), w = b.widthX(), h = b.widthY();
        if (w <= 8 || h <= 8) {
            return;
        }

        LinearArrayModel model = ArrayConfig.model(ctx);
        boolean intensity = isIntensityMode(ctx);

        // Clamps the grid side to 24..480 cells, e.g. resolution 1000 gives 480 and 10 gives 24;
        // cost and cache size grow with its square.
        int res = Math.max(24, Math.min(480, Props.integer(ctx, "resolution", 160)));

        // Physical-space ranges (user units, not pixels).
        double[] xr = Props.dblArray(ctx, "x-range");
        double[] yr = Props.dblArray(ctx, "y-range");
        // rangeMin/rangeMax order the pair, so x-range [5, -2] becomes -2..5; a missing or
        // one-element array falls back to -3..3 horizontally and -1..5 vertically.
        double x0v = rangeMin(xr, -3);
        double x1v = rangeMax(xr, 3);
        double y0v = rangeMin(yr, -1);
        double y1v = rangeMax(yr, 5);
        // A span under 1e-3, including equal endpoints, resets both ends of that axis to its
        // default range so the divisions by xSpan and ySpan below stay finite.
        if (x1v - x0v < 1e-3) {
            x0v = -3;
            x1v = 3;
        }
        if (y1v - y0v < 1e-3) {
            y0v = -1;
            y1v = 5;
        }
        double xMin = x0v, xMax = x1v, yMin = y0v, yMax = y1v;

        // Time -> phase (only matters for instantaneous mode).
        boolean animate = Props.bool(ctx, "animate", true);
        double timeDeg = Props.dbl(ctx, "time", 0);
        double speed = Props.dbl(ctx, "speed", 90);
        double phaseT;
        // Wraps the animated angle into 0..360 before converting; the "+ 360) % 360" handles
        // negatives, e.g. time -100 with speed 0 gives -100 % 360 = -100, then 260.
        if (animate && ctx.isAnimate() && ctx.isPageShowing()) {
            phaseT = Math.toRadians(((timeDeg + speed * ctx.pageElapsedSeconds()) % 360 + 360) % 360);
        } else {
            phaseT = Math.toRadians(timeDeg);
        }
        // Passes the animate flag on every render, including when the page is not showing.
        ctx.requestAnimationFrame(animate);

        double instantScale = Props.dbl(ctx, "instant-scale", WaveFieldPhasorGrid.DEFAULT_INSTANT_SCALE);
        double intensityScale = Props.dbl(ctx, "intensity-scale", WaveFieldPhasorGrid.DEFAULT_INTENSITY_SCALE);
        double distanceEps = Props.dbl(ctx, "distance-eps", WaveFieldPhasorGrid.DEFAULT_DISTANCE_EPS);

        Color panelBg = Props.color(ctx, "bg", D_BG, L_BG);
        g.setPaint(panelBg);
        g.fillRect(x0, y0, w, h);

        Color ringColor = PanelTheme.translucent(Props.color(ctx, "ring-color", D_RING, L_RING), RING_ALPHA);
        Color rayColor = PanelTheme.translucent(Props.color(ctx, "ray-color", D_RAY, L_RAY), RAY_ALPHA);
        Color axisColor = PanelTheme.translucent(Props.color(ctx, "axis-color", D_AXIS, L_AXIS), AXIS_ALPHA);
        Color elementColor = Props.color(ctx, "element-color", D_ELEMENT, L_ELEMENT);
        Color elementStroke = Props.color(ctx, "element-stroke", D_ELEMENT_STROKE, L_ELEMENT_STROKE);
        Color labelColor = Props.color(ctx, "label-color", D_LABEL, L_LABEL);

        // Gammas are floored at 0.2, so a zero or negative value cannot reach the ramps.
        double instantGamma = Math.max(0.2, Props.dbl(ctx, "instant-gamma", 1.0));
        double intensityGamma = Math.max(0.2, Props.dbl(ctx, "intensity-gamma", 1.0));
        // Instant mode colours positive field with the crest ramp and negative field with the
        // trough ramp; intensity mode uses only the power ramp.
        ColorRamp crestRamp = rampOf(
                Props.color(ctx, "crest-low", D_CREST_LOW, L_CREST_LOW),
                Props.color(ctx, "crest-high", D_CREST_HIGH, L_CREST_HIGH),
                instantGamma
        );
        ColorRamp troughRamp = rampOf(
                Props.color(ctx, "trough-low", D_TROUGH_LOW, L_TROUGH_LOW),
                Props.color(ctx, "trough-high", D_TROUGH_HIGH, L_TROUGH_HIGH),
                instantGamma
        );
        ColorRamp powerRamp = rampOf(
                Props.color(ctx, "power-low", D_POWER_LOW, L_POWER_LOW),
                Props.color(ctx, "power-high", D_POWER_HIGH, L_POWER_HIGH),
                intensityGamma
        );

        // Field grid (cached).
        WaveFieldPhasorGrid grid = cacheGrid(ctx, model, res,
                xMin, xMax, yMin, yMax,
                distanceEps, instantScale, intensityScale);
        if (grid == null) return;

        // Paint the heatmap in a 1:1 buffer of res x res then stretch.
        BufferedImage img = new BufferedImage(res, res, BufferedImage.TYPE_INT_ARGB);
        int[] px = new int[res * res];
        for (int py = 0; py < res; py++) {
            for (int i = 0; i < res; i++) {
                // setRGB reads px row by row with stride res, so the slot that idx picks is where
                // that cell lands in the image.
                int idx = grid.index(i, py);
                if (intensity) {
                    px[idx] = powerRamp.color(grid.intensity(idx));
                } else {
                    // phaseT is applied here rather than in the grid, which is why animation
                    // frames reuse the cached grid.
                    double e = grid.instantaneousNormalized(idx, phaseT);
                    // The sign picks the ramp and the magnitude its position, so zero field gets
                    // each ramp's low colour.
                    px[idx] = (e >= 0) ? crestRamp.color(e) : troughRamp.color(-e);
                }
            }
        }
        img.setRGB(0, 0, res, res, px, 0, res);
        // Scales the buffer to the rounded panel rectangle; the null observer means the drawing is
        // not tracked for asynchronous image loading.
        g.graphics2D().drawImage(img,
                (int) Math.round(x0), (int) Math.round(y0),
                (int) Math.round(w), (int) Math.round(h),
                null);

        // Coordinate <-> pixel mapping for the overlays.
        double xSpan = xMax - xMin;
        double ySpan = yMax - yMin;
        // Maps user units to pixels, e.g. x-range -3..3 on a 600-wide panel puts x = 0 at x0 +
        // 300.
        DoubleUnaryOperator sx = p -> x0 + (p - xMin) / xSpan * w;
        // With y-range -1..5, y = 5 maps to the top y0 and y = -1 to y0 + h.
        DoubleUnaryOperator sy = p -> y0 + (yMax - p) / ySpan * h;  // inverted: +y up

        boolean showRings = Props.bool(ctx, "show-wavefronts", true);
        boolean showRays = Props.bool(ctx, "show-rays", true);
        boolean showAxis = Props.bool(ctx, "show-axis", true);
        boolean showElements = Props.bool(ctx, "show-elements", true);
        boolean showColorbar = Props.bool(ctx, "show-colorbar", true);
        boolean showHeader = Props.bool(ctx, "show-header", true);
        String title = Props.string(ctx, "title", "Champ rayonné E(x, y, t)");

        final int n = model.getNumElements();

        // Wavefront rings: circles of radius m * lambda centred at each element,
        // approximated by a polyline of 64 samples.
        if (showRings) {
            g.setStroke(new BasicStroke(1.1f));
            // Number of rings needed to reach the farthest corner of the plotted range.
            double maxDist = Math.hypot(Math.max(Math.abs(xMin), Math.abs(xMax)), Math.max(Math.abs(yMin), Math.abs(yMax)));
            int maxRing = Math.max(1, (int) Math.ceil(maxDist / model.getWavelength()));
            for (int i = 0; i < n; i++) {
                double ex = model.getElementX(i);
                for (int m = 1; m <= maxRing; m++) {
                    double rPhys = m * model.getWavelength();
                    // k runs from 0 through 64 inclusive, so the last point repeats the first
                    // before closePath.
                    int samples = 64;
                    Path2D.Double ring = new Path2D.Double();
                    for (int k = 0; k <= samples; k++) {
                        double a = (k / (double) samples) * 2 * Math.PI;
                        double pxh = ex + rPhys * Math.cos(a);
                        // Elements sit on the axis y = 0, so every ring is centred there.
                        double pyh = 0 + rPhys * Math.sin(a);
                        double pxs = sx.applyAsDouble(pxh);
                        double pys = sy.applyAsDouble(pyh);
                        if (k == 0) ring.moveTo(pxs, pys);
                        else ring.lineTo(pxs, pys);
                    }
                    ring.closePath();
                    g.setPaint(ringColor);
                    g.draw(ring);
                }
            }
        }

        // Steering rays: one line per element along theta0, ending at the
        // border of the plotted range.
        if (showRays) {
            g.setStroke(new BasicStroke(1.3f));
            // The steering angle is measured from +y toward +x, so 0° points straight up and
            // positive angles tilt right.
            double steer = Math.toRadians(model.getSteeringAngleDeg());
            // ray direction (sin theta0, cos theta0) in +x/+y coords
            double dirX = Math.sin(steer);
            double dirY = Math.cos(steer);
            for (int i = 0; i < n; i++) {
                double ex = model.getElementX(i);
                // For example, from ex = 0 at 30° with x up to 3 and y up to 5: tX = 3 / 0.5 = 6
                // and tY = 5 / 0.866 ≈ 5.77, so the ray stops on the top edge.
                double tEnd = rayEndT(ex, dirX, dirY, xMin, xMax, yMin, yMax);
                // Skips elements whose ray leaves no visible length inside the range.
                if (Double.isNaN(tEnd) || tEnd <= 1e-6) continue;
                double ex2 = ex + dirX * tEnd;
                double ey2 = 0 + dirY * tEnd;
                g.setPaint(rayColor);
                g.drawLine(sx.applyAsDouble(ex), sy.applyAsDouble(0), sx.applyAsDouble(ex2), sy.applyAsDouble(ey2));
            }
        }

        // Axis (along the linear array, y=0).
        if (showAxis) {
            g.setPaint(axisColor);
            g.setStroke(new BasicStroke(1.2f));
            g.drawLine((int) Math.round(sx.applyAsDouble(xMin)), (int) Math.round(sy.applyAsDouble(0)),
                    (int) Math.round(sx.applyAsDouble(xMax)), (int) Math.round(sy.applyAsDouble(0)));
        }

        // Element dots on the axis.
        if (showElements) {
            // Dot radius is 0.9% of the smaller panel side, but never below 2.5.
            double er = Math.max(2.5, Math.min(w, h) * 0.009);
            for (int i = 0; i < n; i++) {
                double esx = sx.applyAsDouble(model.getElementX(i));
                double esy = sy.applyAsDouble(0);
                g.setPaint(elementColor);
                g.fillOval(esx - er, esy - er, 2 * er, 2 * er);
                g.setPaint(elementStroke);
                g.drawOval(esx - er, esy - er, 2 * er, 2 * er);
            }
        }

        // Colorbar (vertical, on the right). Drawn as a vertical gradient image.
        if (showColorbar) {
            // Bar width is 4% of the panel width kept within 12..26, e.g. w = 400 gives 16; it
            // sits 6 units inside the right edge and spans the middle 84% of the height.
            double cbW = Math.max(12, Math.min(26, w * 0.04));
            double cbX = x0 + w - cbW - 6;
            double cbY = y0 + h * 0.08;
            double cbH = h * 0.84;
            int cbRes = 96;
            // The image width is at least 4 pixels before drawImage scales it to cbW.
            BufferedImage cb = new BufferedImage((int) Math.max(4, cbW), cbRes, BufferedImage.TYPE_INT_ARGB);
            for (int row = 0; row < cbRes; row++) {
                // Row 0 gets t = 1 and the last row t = 0.
                double t = (double) (cbRes - 1 - row) / (cbRes - 1); // top=1 -> bottom=0 (or sym)
                int col;
                if (intensity) {
                    col = powerRamp.color(t);
                } else {
                    // In instant mode the bar is symmetric: t = 0.75 gives crest 0.5, t = 0.25
                    // gives trough 0.5, and the midpoint is zero field.
                    col = (t >= 0.5) ? crestRamp.color(2 * t - 1) : troughRamp.color(1 - 2 * t);
                }
                // Every column of a row gets the same colour, so the gradient runs only
                // vertically.
                for (int ccol = 0; ccol < cb.getWidth(); ccol++) cb.setRGB(ccol, row, col);
            }
            g.graphics2D().drawImage(cb, (int) Math.round(cbX), (int) Math.round(cbY),
                    (int) Math.round(cbW), (int) Math.round(cbH), null);

            // Tick labels.
            g.setPaint(labelColor);
            // Font sizes scale with panel height; font() rounds them and keeps at least 7.
            g.setFont(font(SANS_SERIF, PLAIN, Math.max(8, h * 0.017)));
            String hi = intensity ? "1.0" : "+1";
            String lo = intensity ? "0.0" : "-1";
            double htw = g.getFontMetrics().stringWidth(hi);
            // Labels are centred on the bar's left edge, above the top and below the bottom of the
            // bar.
            g.drawString(hi, cbX - htw / 2.0, cbY + 8);
            double ltw = g.getFontMetrics().stringWidth(lo);
            g.drawString(lo, cbX - ltw / 2.0, cbY + cbH + Math.max(10, h * 0.02));
        }

        // Header card with title and a one-line config tag.
        if (showHeader) {
            String modeTxt = intensity ? "Intensité I(x,y)" : "Champ instantané E(x,y,t)";
            String cfg = String.format("%s │ N = %d │ d/λ = %.2f │ θ0 = %.1f° │ %s",
                    modeTxt, n, model.getDOverLambda(), model.getSteeringAngleDeg(), model.getElementPattern().label());
            Color hdrFill = PanelTheme.translucent(Props.color(ctx, "header-fill", D_HDR_FILL, L_HDR_FILL), HDR_FILL_ALPHA);
            Color hdrBorder = PanelTheme.translucent(Props.color(ctx, "header-border", D_HDR_BORDER, L_HDR_BORDER), HDR_BORDER_ALPHA);
            double hx = x0 + 10;
            double hy = y0 + 8;
            // Header width is 72% of the panel but at least 200, then capped at w - 20, e.g. w =
            // 1000 gives 720 and w = 250 gives 200.
            double hw = Math.min(w - 20, Math.max(200, w * 0.72));
            double hh = Math.max(42, h * 0.09);
            g.setPaint(hdrFill);
            g.fillRoundRect(hx, hy, hw, hh, 8, 8);
            g.setPaint(hdrBorder);
            g.setStroke(new BasicStroke(1.1f));
            g.drawRoundRect(hx, hy, hw, hh, 8, 8);
            g.setFont(font(SANS_SERIF, BOLD, Math.max(9, h * 0.022)));
            g.setPaint(labelColor);
            g.drawString(title, hx + 10, hy + hh * 0.34);
            g.setFont(font(MONOSPACED, PLAIN, Math.max(8, h * 0.018)));
            // Use a narrower separator when the config line overflows the card.
            double sw = g.getFontMetrics().stringWidth(cfg);
            // Swaps the box-drawing separators for middle dots when the line is wider than the
            // card's inner width; the string is not truncated, so it may still overflow.
            String cfg2 = (sw > hw - 22) ? cfg.replaceAll(" │ ", " · ") : cfg;
            g.drawString(cfg2, hx + 10, hy + hh * 0.75);
        }
    }

    // ---------------------------------------------------------------- helpers

    private static ColorRamp rampOf(Color low, Color high, double gamma) {
        return new ColorRamp(low.getRed(), low.getGreen(), low.getBlue(),
                high.getRed(), high.getGreen(), high.getBlue(), gamma);
    }

    /**
     * "intensity", "power" and "i", in any case, select intensity mode; every other value,
     * including the default, gives instant mode.
     */
    private static boolean isIntensityMode(NTxRendererContext ctx) {
        String m = Props.string(ctx, "mode", "instant");
        return "intensity".equalsIgnoreCase(m) || "power".equalsIgnoreCase(m) || "i".equalsIgnoreCase(m);
    }

    /**
     * Only the first two entries are read, in either order; any further entries are ignored.
     */
    private static double rangeMin(double[] r, double def) {
        if (r == null || r.length < 2) return def;
        return Math.min(r[0], r[1]);
    }

    private static double rangeMax(double[] r, double def) {
        if (r == null || r.length < 2) return def;
        return Math.max(r[0], r[1]);
    }

    /**
     * Intersect the ray from (ex, 0) with direction (dirX, dirY) with the
     * bounding box [xMin, xMax] x [yMin, yMax]. Returns the smallest positive
     * t, or NaN if no boundary is hit at t > 0.
     */
    private static double rayEndT(double ex, double dirX, double dirY,
                                   double xMin, double xMax, double yMin, double yMax) {
        // Each axis contributes the parameter at which the ray meets the side it moves toward;
        // components within 1e-9 of zero are skipped so a vertical ray ignores the x sides.
        double t = Double.POSITIVE_INFINITY;
        if (Math.abs(dirX) > 1e-9) {
            double tX = (dirX > 0) ? (xMax - ex) / dirX : (xMin - ex) / dirX;
            // Only hits ahead of the start point count, so a side already behind the element is
            // ignored.
            if (tX > 0) t = Math.min(t, tX);
        }
        if (Math.abs(dirY) > 1e-9) {
            double tY = (dirY > 0) ? (yMax - 0) / dirY : (yMin - 0) / dirY;
            if (tY > 0) t = Math.min(t, tY);
        }
        return (t == Double.POSITIVE_INFINITY) ? Double.NaN : t;
    }

    /**
     * Returns the cached grid when the stored signature matches; otherwise builds a new grid and
     * replaces the cache entry, so only the latest configuration is kept per node.
     */
    private static WaveFieldPhasorGrid cacheGrid(NTxRendererContext ctx, LinearArrayModel model,
                                                  int res,
                                                  double xMin, double xMax, double yMin, double yMax,
                                                  double distanceEps, double instantScale, double intensityScale) {
        NTxNode node = ctx.node();
        String sig = signature(model, res, xMin, xMax, yMin, yMax,
                distanceEps, instantScale, intensityScale);
        Object cached = node.getRenderCache(GRID_CACHE).orNull();
        // A missing entry or one of another type fails the instanceof test and leads to a rebuild.
        if (cached instanceof GridCache gc && gc.sig.equals(sig)) {
            return gc.grid;
        }
        // Per-element position, amplitude and phase are copied into plain arrays before the grid
        // is built.
        int n = model.getNumElements();
        double[] ex = new double[n];
        double[] amps = new double[n];
        double[] phases = new double[n];
        for (int i = 0; i < n; i++) {
            ex[i] = model.getElementX(i);
            amps[i] = model.getAmplitude(i);
            phases[i] = model.getPhaseOffset(i);
        }
        WaveFieldPhasorGrid grid = new WaveFieldPhasorGrid(
                ex, amps, phases,
                model.getBeta(), model.getWavenumberK(), model.getElementPattern(),
                xMin, xMax, yMin, yMax,
                res, res,
                distanceEps, instantScale, intensityScale
        );
        node.setRenderCache(GRID_CACHE, new GridCache(sig, grid));
        return grid;
    }

    /**
     * Any change to the model values, per-element amplitudes and phases, resolution, ranges or
     * scales yields a different string and forces a rebuild; time and colours are not part of it.
     */
    private static String signature(LinearArrayModel m, int res,
                                     double xMin, double xMax, double yMin, double yMax,
                                     double eps, double iscale, double pscale) {
        return "n=" + m.getNumElements()
                + ",d=" + m.getDOverLambda()
                + ",l=" + m.getWavelength()
                + ",f=" + m.getFrequency()
                + ",b=" + m.getBeta()
                + ",a=" + Arrays.toString(m.getAmplitudes())
                + ",p=" + Arrays.toString(phaseArray(m))
                + ",pat=" + m.getElementPattern()
                + ",r=" + res
                + ",x=" + xMin + ".." + xMax
                + ",y=" + yMin + ".." + yMax
                + ",eps=" + eps
                + ",is=" + iscale
                + ",ps=" + pscale;
    }

    /**
     * Collects per-element phase offsets so Arrays.toString can put them into the signature.
     */
    private static double[] phaseArray(LinearArrayModel m) {
        double[] p = new double[m.getNumElements()];
        for (int i = 0; i < p.length; i++) p[i] = m.getPhaseOffset(i);
        return p;
    }

    /**
     * Sizes are rounded to whole points and never drop below 7.
     */
    private static Font font(String family, int style, double sizePx) {
        return new Font(family, style, Math.max(7, (int) Math.round(sizePx)));
    }

    private static final int PLAIN = Font.PLAIN;
    private static final int BOLD = Font.BOLD;
    private static final String SANS_SERIF = Font.SANS_SERIF;
    private static final String MONOSPACED = Font.MONOSPACED;

    /**
     * Immutable pair stored in the node's render cache, linking a grid to the signature it was
     * built from.
     */
    private static final class GridCache {
        final String sig;
        final WaveFieldPhasorGrid grid;

        GridCache(String s, WaveFieldPhasorGrid g) {
            this.sig = s;
            this.grid = g;
        }
    }
}
