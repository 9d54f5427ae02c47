/*
 * Registers a "folded-dipole" node, taking the shared AntennaKit parameters plus its own, and
 * draws a diagram with the wire loop on the left, an optional polar pattern on the right and a
 * label block below. render derives the layout from the node bounds and the AntennaKit mode and
 * style. It scales one wavelength to pixels, normalises the current curve from cur, and samples
 * the dipoleField pattern once through AntennaKit.sampleAxi. The layers are drawn in a fixed
 * order: waves, wire, feed marker, envelope, current, arrows, modes, rays, pattern, labels,
 * contour. The animation phase m.wt drives the waves and the cosine scaling of every current
 * drawing, and when the mode is animated another frame is requested.
 */
package net.obnevex.ntexup.extension.antennas;

import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.List;

import net.obnevex.ntexup.api.document.elem2d.NTxBounds2D;
import net.obnevex.ntexup.api.document.node.NTxNode;
import net.obnevex.ntexup.api.engine.NTxNodeBuilderContext;
import net.obnevex.ntexup.api.extension.NTxNodeBuilder;
import net.obnevex.ntexup.api.renderer.NTxGraphics;
import net.obnevex.ntexup.api.renderer.NTxRendererContext;
import net.obnevex.ntexup.extension.antennas.phys.AntennaKit;

/**
 * Folded dipole — parallel wires joined at their ends, fed on the first wire.
 * Radiation pattern of the dipole; Zin = 4·R_dip by default
 * (N-wire folded dipole: Zin = N²·R_dip).
 */
public class FoldedDipoleBuilder implements NTxNodeBuilder {

    /**
     * Both lists are handed to AntennaKit.mode, as the full set of layer names and the default
     * selection.
     */
    private static final String ALL =
            "current,envelope,arrows,modes,waves,rays,pattern,labels";
    private static final String DEFAULT_SHOW =
            "current,arrows,modes,pattern,labels";

    @Override
    public void build(NTxNodeBuilderContext builderContext) {
        builderContext.id("folded-dipole")
                .parseParam()
                .matchesNamedPair(
                        AntennaKit.params(
                                "length", "wires", "spacing", "z-dipole",
                                "line-mode", "min-wire"
                        ))
                .end()
                .renderComponent(this::render);
    }

    private void render(NTxRendererContext rc) {
        NTxNode node = rc.node();
        NTxBounds2D b = rc.selfBounds2D();
        final double w = b.widthX();
        final double h = b.widthY();

        final AntennaKit.Mode m = AntennaKit.mode(rc, DEFAULT_SHOW, ALL);
        final AntennaKit.Style st = AntennaKit.style(rc, h);
        final boolean pattern = m.show.contains("pattern");

        // Length is in wavelengths with a floor of 0.05. The wire count is clamped to 2..4 and
        // then truncated, so 2.7 gives 2.
        final double length = Math.max(0.05,
                AntennaKit.dbl(node, "length", 0.5));
        final int wires = (int) AntennaKit.clamp(
                AntennaKit.dbl(node, "wires", 2), 2, 4);
        // z-dipole is used only for the Zin label arithmetic.
        final double zDip = AntennaKit.dbl(node, "z-dipole", 73.1);
        final double lineMode = AntennaKit.dbl(node, "line-mode", 0.18);

        // The pattern column takes a fraction of the width clamped to 0.15–0.7. It is zero when
        // the pattern is hidden, so the wires get the full width.
        final double patW = pattern
                ? w * AntennaKit.clamp(AntennaKit.dbl(node, "pattern-width", 0.42),
                0.15, 0.7) : 0;
        final double leftW = w - patW;

        int labelLines = m.show.contains("labels")
                ? (m.show.contains("modes") ? 5 : 3) : 0;
        // The label area takes lines × fontSize × 1.3 + 10. For example, fontSize 12 with five
        // lines (labels plus modes) removes 88 px from the drawing height.
        final double hEff = h - (labelLines > 0
                ? labelLines * st.fontSize * 1.3 + 10 : 0);
        final double cx = b.minX() + leftW / 2;
        final double cy = b.minY() + hEff / 2;

        // wavelength in pixels: fitted to the wave area when waves are shown, else to the height
        final double waveRMax = Math.min(leftW / 2, hEff / 2) - 2;
        final double waveCount = Math.max(0.5,
                AntennaKit.dbl(node, "wave-count", 3));
        final boolean waves = m.show.contains("waves") || m.show.contains("rays");
        // With waves or rays, one wavelength is waveRMax / wave-count, so 148 px and 3 waves give
        // about 49.3 px. Otherwise a wavelength is 80% of hEff for lengths up to 1 λ, and longer
        // antennas shrink it to fit.
        final double lambdaPx = waves
                ? waveRMax / waveCount
                : hEff * 0.8 / Math.max(length, 1);
        // The drawn wire is never shorter than min-wire × hEff. For example, hEff 300, length 0.5
        // and lambdaPx 240 give max(120, 210) = 210 px.
        final double wirePx = Math.max(length * lambdaPx,
                AntennaKit.dbl(node, "min-wire", waves ? 0.22 : 0.7) * hEff);
        final double halfPx = wirePx / 2;
        // Spacing is a clamped fraction of half the wire length, so the default 0.3 puts adjacent
        // wires 0.15 × wirePx apart.
        final double spPx = AntennaKit.clamp(AntennaKit.dbl(node, "spacing", 0.3),
                0.05, 0.8) * wirePx * 0.5;
        final double bulgePx = Math.min(spPx * 0.9, leftW * 0.12)
                * AntennaKit.dbl(node, "bulge", 1.0);

        // The peak |current| is found over 201 samples of u in [−1, 1]. For length 0.5 it is 1 at
        // u = 0, and the floor of 1 prevents division by a near-zero peak.
        double iMax = 0;
        for (int i = 0; i <= 200; i++)
            iMax = Math.max(iMax, Math.abs(cur(-1 + i / 100.0, length)));
        if (iMax < 1e-9) iMax = 1;
        final double cosWt = Math.cos(m.wt);

        // halfKL = π·length is k·L/2 in radians, so a half-wave dipole uses π/2.
        final double[] pat = AntennaKit.sampleAxi(th ->
                dipoleField(th, Math.PI * length));
        final double[] xs = new double[wires];
        // Wires are centred on cx: two wires sit at ±0.5·spPx, three at −1, 0 and +1 spacing.
        for (int i = 0; i < wires; i++) xs[i] = cx + (i - (wires - 1) / 2.0) * spPx;

        NTxGraphics g = rc.graphics();

        // ----- waves -----
        if (m.show.contains("waves")) {
            // Waves start just outside the wire loop and at least a quarter wavelength out. Any
            // wave-style other than "rings" gives the field map, and the pattern lookup turns the
            // screen angle psi into the polar angle π/2 − psi.
            double r0 = Math.max(Math.hypot(halfPx, spPx * wires / 2) * 1.05,
                    lambdaPx * 0.25);
            if ("rings".equalsIgnoreCase(
                    AntennaKit.str(node, "wave-style", "field"))) {
                AntennaKit.rings(g, cx, cy, waveRMax, r0, lambdaPx, m.wt,
                        st.wavePos, st.waveNeg, st.lineW,
                        (int) AntennaKit.dbl(node, "wave-rings", 40),
                        psi -> AntennaKit.axiAt(pat, Math.PI / 2 - psi));
            } else {
                AntennaKit.fieldMap(g, cx, cy, waveRMax, r0,
                        Math.max(3, AntennaKit.dbl(node, "wave-cell", 5)),
                        AntennaKit.axisField(cx, cy, r0, lambdaPx, m.wt, pat),
                        st.wavePos, st.waveNeg);
            }
        }

        // ----- the wire loop (rectangle with feed-point gap) -----
        double gap = 2.5;
        // Only the first wire is broken by a 2.5 px gap on each side of cy for the feed. The top
        // and bottom bars then join the first wire to the last.
        GeneralPath wire = new GeneralPath();
        for (int i = 0; i < wires; i++) {
            if (i == 0) {
                wire.moveTo(xs[i], cy - halfPx);
                wire.lineTo(xs[i], cy - gap);
                wire.moveTo(xs[i], cy + gap);
                wire.lineTo(xs[i], cy + halfPx);
            } else {
                wire.moveTo(xs[i], cy - halfPx);
                wire.lineTo(xs[i], cy + halfPx);
            }
        }
        wire.moveTo(xs[0], cy - halfPx);
        wire.lineTo(xs[wires - 1], cy - halfPx);
        wire.moveTo(xs[0], cy + halfPx);
        wire.lineTo(xs[wires - 1], cy + halfPx);
        AntennaKit.stroke(g, st.wireW);
        g.setPaint(st.wire);
        g.draw(wire);

        // feed point marker
        AntennaKit.stroke(g, 1.5f);
        // The feed marker is an 8 px circle centred on the gap in the first wire.
        g.draw(new Ellipse2D.Double(xs[0] - 4, cy - 4, 8, 8));

        final int samples = 120;
        // ----- wire envelope -----
        if (m.show.contains("envelope")) {
            AntennaKit.stroke(g, 1.2f);
            g.setPaint(AntennaKit.alpha(st.current, 90));
            // The envelope mirrors the normalised current by ±off on each wire and is not scaled
            // by the phase, so it stays still while the current curve moves inside it.
            for (int k = 0; k < wires; k++) {
                GeneralPath ep = new GeneralPath(), en = new GeneralPath();
                for (int i = 0; i <= samples; i++) {
                    // u = −1 is the bottom end (y = cy + halfPx) and u = +1 the top.
                    double u = -1 + 2.0 * i / samples;
                    double y = cy - u * halfPx;
                    double off = cur(u, length) / iMax * bulgePx;
                    if (i == 0) {
                        ep.moveTo(xs[k] + off, y);
                        en.moveTo(xs[k] - off, y);
                    } else {
                        ep.lineTo(xs[k] + off, y);
                        en.lineTo(xs[k] - off, y);
                    }
                }
                g.draw(ep);
                g.draw(en);
            }
        }
        // ----- current curves -----
        if (m.show.contains("current")) {
            AntennaKit.stroke(g, st.lineW);
            g.setPaint(st.current);
            for (int k = 0; k < wires; k++) {
                GeneralPath curve = new GeneralPath();
                for (int i = 0; i <= samples; i++) {
                    double u = -1 + 2.0 * i / samples;
                    // Scaling by cos(wt) makes the curve swing through zero as the animation phase
                    // advances.
                    double x = xs[k] + cur(u, length) / iMax * cosWt * bulgePx;
                    double y = cy - u * halfPx;
                    if (i == 0) curve.moveTo(x, y);
                    else curve.lineTo(x, y);
                }
                g.draw(curve);
            }
        }
        // ----- arrows along each wire -----
        int nArrows = (int) AntennaKit.dbl(node, "arrows", 7);
        // Each arrow gets an equal share of the wire length and may use 90% of it.
        double cell = wirePx / Math.max(1, nArrows);
        double maxLen = cell * 0.9;
        if (m.show.contains("arrows") && nArrows > 0) {
            GeneralPath arrows = new GeneralPath();
            for (int k = 0; k < wires; k++) {
                // The first wire gets +1 and the others share −1/(wires − 1), so their line-mode
                // parts sum to cancel it. For example, three wires give −0.5 each.
                double sgn = k == 0 ? 1 : -1.0 / (wires - 1);
                for (int i = 0; i < nArrows; i++) {
                    // Arrows sit at cell centres. With 7 arrows the first is at u = −1 + 1/7.
                    double u = -1 + (i + 0.5) * 2.0 / nArrows;
                    // Arrow length mixes the normalised antenna current with half the line-mode
                    // amplitude, and both are scaled by cos(wt).
                    double v = (cur(u, length) / iMax + sgn * lineMode * 0.5) * cosWt;
                    addVerticalArrow(arrows, xs[k], cy - u * halfPx, v * maxLen);
                }
            }
            AntennaKit.stroke(g, Math.max(1.5f, st.lineW * 0.8f));
            g.setPaint(st.current);
            g.draw(arrows);
        }
        // ----- modes (antenna mode vs line mode) -----
        if (m.show.contains("modes")) {
            // Two arrow sets sit 9 px either side of each wire. Antenna-mode arrows all follow the
            // current. Line-mode arrows alternate sign with wire parity and are scaled by 1.8 ×
            // line-mode.
            GeneralPath ant = new GeneralPath(), lin = new GeneralPath();
            double off = 9;
            for (int k = 0; k < wires; k++) {
                for (int i = 0; i < nArrows; i++) {
                    double u = -1 + (i + 0.5) * 2.0 / nArrows;
                    double y = cy - u * halfPx;
                    addVerticalArrow(ant, xs[k] - off, y,
                            cur(u, length) / iMax * cosWt * maxLen);
                    double s = k % 2 == 0 ? 1 : -1;
                    addVerticalArrow(lin, xs[k] + off, y,
                            s * lineMode * cosWt * maxLen * 1.8);
                }
            }
            AntennaKit.stroke(g, Math.max(1.5f, st.lineW * 0.8f));
            g.setPaint(st.pos);
            g.draw(ant);   // in phase (antenna mode)
            g.setPaint(st.wavePos);
            g.draw(lin);   // opposite phase (line mode)
        }

        // ----- wave rays -----
        if (m.show.contains("rays")) {
            // The ray count is at least 4 and defaults to 12, and the ray lengths follow the same
            // pattern lookup as the waves.
            AntennaKit.rays(g, cx, cy, waveRMax * 0.55, waveRMax * 0.4,
                    Math.max(4, (int) AntennaKit.dbl(node, "rays", 12)),
                    st.pattern, st.lineW,
                    psi -> AntennaKit.axiAt(pat, Math.PI / 2 - psi));
        }

        // ----- polar pattern -----
        if (pattern) {
            // The polar plot is centred in the pattern column at cy, with a radius of 82% of that
            // column's smaller half-dimension.
            double R = Math.min(patW / 2, hEff / 2) * 0.82;
            AntennaKit.polar(g, b.minX() + leftW + patW / 2, cy, R,
                    psi -> AntennaKit.axiAt(pat, Math.PI / 2 - psi),
                    AntennaKit.str(node, "pattern-scale", "field"),
                    st.pattern, st.grid, st.lineW);
        }

        // ----- labels -----
        if (m.show.contains("labels")) {
            // Directivity comes from the sampled pattern and is shown in dBi as 10·log10(D), so D
            // = 1.64 reads 2.15 dBi.
            double dirD = AntennaKit.axiDirectivity(pat);
            List<Object[]> lines = new ArrayList<>();
            lines.add(AntennaKit.line(AntennaKit.tr(st.lang,
                            "Folded dipole   L = " + trim(length) + " \u03bb   N = " + wires + " wires",
                            "Dip\u00f4le repli\u00e9   L = " + trim(length) + " \u03bb   N = " + wires + " brins"),
                    st.text, true));
            // Two wires with the default 73.1 Ω give 2² × 73.1 = 292.4 before formatting.
            lines.add(AntennaKit.line("Zin = N\u00b2 \u00b7 R_dip = " + wires + "\u00b2 \u00d7 "
                    + AntennaKit.fmt(zDip, 0) + " = "
                    + AntennaKit.fmt(wires * wires * zDip, 0) + " \u03a9", st.text, false));
            lines.add(AntennaKit.line("D = " + AntennaKit.fmt(dirD, 2) + " ("
                    + AntennaKit.fmt(10 * Math.log10(dirD), 2)
                    + " dBi)   HPBW = " + AntennaKit.fmt(AntennaKit.axiHpbwDeg(pat), 0) + "\u00b0", st.text, false));
            if (m.show.contains("modes")) {
                lines.add(AntennaKit.line(AntennaKit.tr(st.lang,
                                "antenna mode: same direction \u2192 radiates",
                                "mode antenne : m\u00eame sens \u2192 rayonne"),
                        st.pos, false));
                lines.add(AntennaKit.line(AntennaKit.tr(st.lang,
                                "line mode: opposite directions \u2192 no radiation",
                                "mode ligne : sens oppos\u00e9s \u2192 ne rayonne pas"),
                        st.wavePos, false));
            }
            // The text block starts 4 px below the drawing area reserved by hEff.
            AntennaKit.textBlock(g, b.minX() + 6, b.minY() + hEff + 4, st.fontSize, lines);
        }

        rc.drawContour();
        // Animation is requested only after the full frame has been drawn.
        if (m.anim) rc.requestAnimationFrame(true);
    }

    private static void addVerticalArrow(GeneralPath p, double x, double yMid,
                                         double lenUp) {
        // Arrows shorter than 2.5 px are dropped. A positive lenUp points up, and the head is half
        // the length, capped at 5.
        if (Math.abs(lenUp) < 2.5) return;
        double y1 = yMid + lenUp / 2;
        double y2 = yMid - lenUp / 2;
        AntennaKit.arrow(p, x, y1, x, y2, Math.min(5, Math.abs(lenUp) * 0.5));
    }

    /**
     * Current shape: sinusoidal distribution, zero at the wire ends (|u| = 1).
     */
    private static double cur(double u, double lengthWl) {
        // u = ±1 gives sin(0) = 0 at the wire ends. At the centre the value is sin(π·length), so
        // 0.5 λ gives 1.
        return Math.sin(Math.PI * lengthWl * (1 - Math.abs(u)));
    }

    /**
     * Dipole far-field pattern function (axial symmetry).
     */
    private static double dipoleField(double theta, double halfKL) {
        double s = Math.sin(theta);
        // On the axis (sin θ ≈ 0) the field is returned as 0, which avoids dividing by zero.
        if (Math.abs(s) < 1e-9) return 0;
        // For halfKL = π/2 this is cos(π/2·cos θ)/sin θ, giving 1 broadside at θ = π/2.
        return Math.abs((Math.cos(halfKL * Math.cos(theta)) - Math.cos(halfKL)) / s);
    }

    private static String trim(double v) {
        // Whole values print without ".0", so 1.0 becomes "1" while 0.5 stays "0.5".
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
    }
}
