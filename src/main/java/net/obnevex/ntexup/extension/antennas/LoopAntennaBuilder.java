/*
 * Draws a current-loop antenna panel. It shows the loop either edge-on or from above, with current
 * markers, H-field lines traced from a numerical Biot–Savart ring, optional wave fronts and rays,
 * a polar pattern built from J₁(ka sinθ), and a text block with Rr, directivity and beamwidth.
 * build registers the node id and its named parameters and hands drawing to render. render works
 * out the layout and the physics once, then passes the shared centre, loop radius and cos ωt to
 * drawSide or drawTop. In side view the H lines come from traceLine, which walks bField in both
 * directions.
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
 * Current loop antenna, side or top view: loop current, H-field lines
 * through the loop, radiation pattern F = J₁(ka sinθ) with ka = 2πa/λ.
 * Rr computed from the pattern integral.
 */
public class LoopAntennaBuilder implements NTxNodeBuilder {

    /**
     * Full set of show keys accepted by AntennaKit.mode; DEFAULT_SHOW leaves out waves and rays.
     */
    private static final String ALL = "current,hfield,waves,rays,pattern,labels";
    private static final String DEFAULT_SHOW = "current,hfield,pattern,labels";
    /**
     * Free-space wave impedance in ohms, used only as the scale factor of radiationResistance.
     */
    private static final double ETA = 376.73;

    @Override
    public void build(NTxNodeBuilderContext builderContext) {
        builderContext.id("loop-antenna")
                .parseParam().matchesNamedPair(AntennaKit.params("preset", "circumference", "turns", "view",
                        "h-lines", "loop-size")).end()
                .renderComponent(this::render);
    }

    private void render(NTxRendererContext rc) {
        NTxNode node = rc.node();
        NTxBounds2D b = rc.selfBounds2D();
        double w = b.widthX();
        double h = b.widthY();
        AntennaKit.Mode m = AntennaKit.mode(rc, DEFAULT_SHOW, ALL);
        AntennaKit.Style st = AntennaKit.style(rc, h);
        boolean top = "top".equalsIgnoreCase(AntennaKit.str(node, "view", "side"));
        boolean pattern = m.show.contains("pattern");

        double cParam = AntennaKit.dbl(node, "circumference", Double.NaN);
        double circ = !Double.isNaN(cParam) ? cParam : presetCirc(AntennaKit.str(node, "preset", "small"));
        circ = AntennaKit.clamp(circ, 0.005, 3.0);   // λ
        // The clamped double is truncated by the cast, so turns = 2.7 becomes 2.
        int turns = (int) AntennaKit.clamp(AntennaKit.dbl(node, "turns", 1), 1, 1000);
        // Circumference C = 2πa, so C/λ is numerically ka: C = 0.1 λ gives ka = 0.1. No separate
        // conversion is needed.
        double ka = circ;                            // ka = 2πa/λ

        // Pattern panel width is a fraction of the full width, limited to 0.15–0.7; it is zero
        // when the pattern is hidden, so the antenna then gets all of w.
        double patW = pattern ? w * AntennaKit.clamp(AntennaKit.dbl(node, "pattern-width", 0.42), 0.15, 0.7) : 0;
        double leftW = w - patW;
        int labelLines = m.show.contains("labels") ? 4 : 0;
        // Label space is four lines at 1.3 × font size plus 10 px. For a 12 px font that is
        // 4·12·1.3 + 10 = 72.4 px taken from the bottom.
        double hEff = h - (labelLines > 0 ? labelLines * st.fontSize * 1.3 + 10 : 0);
        double cx = b.minX() + leftW / 2;
        double cy = b.minY() + hEff / 2;

        // Largest radius that fits the left area, with a 2 px margin; it bounds the waves, the
        // rays and the H-line tracing.
        double waveRMax = Math.min(leftW / 2, hEff / 2) - 2;
        double waveCount = Math.max(0.5, AntennaKit.dbl(node, "wave-count", 3));
        boolean waves = m.show.contains("waves") || m.show.contains("rays");
        // With waves shown, wave-count wavelengths span waveRMax (for example 120 px / 3 = 40 px
        // per λ); otherwise λ is half the radius.
        double lambdaPx = waves ? waveRMax / waveCount : waveRMax / 2;
        double loopSize = AntennaKit.clamp(AntennaKit.dbl(node, "loop-size", 0.25), 0.05, 0.6);
        double rPx = loopSize * waveRMax;
        // With waves shown, the loop is shrunk toward its true size a = C/2π wavelengths, floored
        // at 10 % of waveRMax. Example: C = 0.1, λ = 40 px and waveRMax = 120 px give 0.64 px, so
        // the 12 px floor wins over 0.25·120 = 30 px.
        if (waves) rPx = Math.min(rPx, Math.max((circ / (2 * Math.PI)) * lambdaPx, 0.10 * waveRMax));

        double cosWt = Math.cos(m.wt);
        // Samples the single-turn field pattern once; the waves, rays, polar plot and label
        // statistics all reuse it.
        double[] pat = AntennaKit.sampleAxi(th -> AntennaKit.j1(ka * Math.sin(th)));

        NTxGraphics g = rc.graphics();

        if (m.show.contains("waves")) {
            double r0 = Math.max(rPx * 1.3, 0.25 * lambdaPx);
            boolean rings = "rings".equalsIgnoreCase(AntennaKit.str(node, "wave-style", "field"));
            // From above, the loop radiates equally in every azimuth, so the gain function is a
            // constant 1. Side view converts the screen angle psi to the polar angle π/2 − psi
            // before reading the pattern.
            if (top) {
                AntennaKit.rings(g, cx, cy, waveRMax, r0, lambdaPx, m.wt,
                        st.wavePos, st.waveNeg, st.lineW, (int) AntennaKit.dbl(node, "wave-rings", 40), psi -> 1.0);
            } else if (rings) {
                AntennaKit.rings(g, cx, cy, waveRMax, r0, lambdaPx, m.wt,
                        st.wavePos, st.waveNeg, st.lineW, (int) AntennaKit.dbl(node, "wave-rings", 40),
                        psi -> AntennaKit.axiAt(pat, Math.PI / 2 - psi));
            } else {
                AntennaKit.fieldMap(g, cx, cy, waveRMax, r0,
                        Math.max(3, AntennaKit.dbl(node, "wave-cell", 5)),
                        AntennaKit.axisField(cx, cy, r0, lambdaPx, m.wt, pat), st.wavePos, st.waveNeg);
            }
        }

        // Waves are drawn before the antenna so the wire and field lines sit on top of them.
        if (!top) {
            drawSide(g, m, st, node, cx, cy, rPx, waveRMax, cosWt);
        } else {
            drawTop(g, m, st, cx, cy, rPx, cosWt);
        }

        if (m.show.contains("rays")) {
            AntennaKit.rays(g, cx, cy, waveRMax * 0.62, waveRMax * 0.36,
                    Math.max(4, (int) AntennaKit.dbl(node, "rays", 12)), st.pattern, st.lineW,
                    top ? (psi -> 1.0) : (psi -> AntennaKit.axiAt(pat, Math.PI / 2 - psi)));
        }

        if (pattern) {
            // Polar plot radius is 82 % of the smaller half-extent of the pattern panel; the plot
            // is centred at the same height as the loop.
            double R = Math.min(patW / 2, hEff / 2) * 0.82;
            AntennaKit.polar(g, b.minX() + leftW + patW / 2, cy, R,
                    top ? (psi -> 1.0) : (psi -> AntennaKit.axiAt(pat, Math.PI / 2 - psi)),
                    AntennaKit.str(node, "pattern-scale", "field"), st.pattern, st.grid, st.lineW);
        }

        if (m.show.contains("labels")) {
            double dirD = AntennaKit.axiDirectivity(pat);
            // Single-turn Rr scales with turns squared. For ka = 0.1, radiationResistance gives
            // about 0.0197 Ω, and three turns give 9 × that.
            double rr = radiationResistance(ka) * turns * turns;
            List<Object[]> lines = new ArrayList<>();
            String kind = circ <= 0.25
                    ? AntennaKit.tr(st.lang, "Small loop (magnetic dipole)", "Boucle électriquement petite (dipôle magnétique)")
                    : AntennaKit.tr(st.lang, "Loop antenna", "Antenne boucle");
            lines.add(AntennaKit.line(kind + "   C = " + AntennaKit.fmt(circ, circ < 0.1 ? 3 : 2) + " λ   N = " + turns, st.text, true));
            // Values below 1 Ω are shown in milliohms, so 0.0197 Ω prints as "19.7 mΩ".
            lines.add(AntennaKit.line("Rr = " + (rr < 1 ? AntennaKit.fmt(rr * 1000, 1) + " mΩ" : AntennaKit.fmt(rr, 1) + " Ω")
                    + "   D = " + AntennaKit.fmt(dirD, 2) + " (" + AntennaKit.fmt(10 * Math.log10(dirD), 2) + " dBi)"
                    + "   HPBW = " + AntennaKit.fmt(AntennaKit.axiHpbwDeg(pat), 0) + "°", st.text, false));
            lines.add(AntennaKit.line(circ <= 0.25
                    ? "Eφ ∝ sinθ · cos ωt    " + AntennaKit.tr(st.lang, "(dual of the short dipole: E ↔ H)", "(dual du dipôle court : E ↔ H)")
                    : "Eφ ∝ J₁(ka sinθ)    " + AntennaKit.tr(st.lang, "(uniform current assumed)", "(courant uniforme supposé)"),
                    st.text, false));
            lines.add(AntennaKit.line(top
                    ? AntennaKit.tr(st.lang, "top view: H out of / into the page, Eφ circles around the axis",
                    "vue de dessus : H sortant / entrant, Eφ en cercles autour de l'axe")
                    : AntennaKit.tr(st.lang, "side view: current out of (⊙) / into (⊗) the page, H lines through the loop",
                    "vue de côté : courant sortant (⊙) / entrant (⊗), lignes de H à travers la boucle"), st.neg, false));
            AntennaKit.textBlock(g, b.minX() + 6, b.minY() + hEff + 4, st.fontSize, lines);
        }

        rc.drawContour();
        // Another frame is requested only in animated mode, where m.wt advances and cos ωt changes
        // the markers.
        if (m.anim) rc.requestAnimationFrame(true);
    }

    private void drawSide(NTxGraphics g, AntennaKit.Mode m, AntennaKit.Style st, NTxNode node,
                          double cx, double cy, double rPx, double bound, double cosWt) {
        // |cos ωt| drives the opacity of field lines and markers, so they fade near the zero
        // crossings of the current.
        double amp = Math.abs(cosWt);

        // H-field lines through the loop, plus arrows showing their direction —
        // H reverses every half period (B ∝ cos ωt)
        if (m.show.contains("hfield")) {
            int nLines = (int) AntennaKit.clamp(AntennaKit.dbl(node, "h-lines", 7), 1, 9);
            // Seed x-positions on the loop plane z = 0, in loop radii. Seed 0 lies on the axis,
            // and the nine entries match the upper clamp on h-lines.
            double[] seeds = {0.0, 0.4, 0.75, 1.3, 1.8, 2.5, 3.4, 4.5, 6.0};
            int alpha = (int) (70 + 160 * amp);
            // Tracing runs in loop-radius units, so the pixel bound is divided by rPx to stop
            // lines at the drawing edge.
            double limit = bound / rPx;
            GeneralPath arrows = new GeneralPath();
            AntennaKit.stroke(g, Math.max(1.2f, st.lineW * 0.7f));
            for (int s = 0; s < nLines; s++) {
                List<double[]> pts = traceLine(seeds[s], 0, limit);
                // Each line is drawn once more mirrored to x < 0 (sgn = −1). Seed 0 is skipped for
                // this because it lies on the axis and would coincide with its own mirror.
                for (int sgn = 1; sgn >= (s == 0 ? 1 : -1); sgn -= 2) {
                    GeneralPath p = new GeneralPath();
                    for (int i = 0; i < pts.size(); i++) {
                        // Scales radius units to pixels and negates z, because screen y grows
                        // downward.
                        double x = cx + sgn * pts.get(i)[0] * rPx, y = cy - pts.get(i)[1] * rPx;
                        if (i == 0) p.moveTo(x, y); else p.lineTo(x, y);
                    }
                    g.setPaint(AntennaKit.alpha(st.neg, alpha));
                    g.draw(p);
                    for (double frac : new double[]{0.28, 0.72}) {
                        // Arrow positions are at 28 % and 72 % along the point list. The check
                        // below skips an index without a neighbour on each side, which the central
                        // difference needs.
                        int i = (int) (frac * (pts.size() - 1));
                        if (i < 1 || i >= pts.size() - 1) continue;
                        double[] a0 = pts.get(i - 1), c0 = pts.get(i + 1), mid = pts.get(i);
                        double dx = sgn * (c0[0] - a0[0]) * rPx, dy = -(c0[1] - a0[1]) * rPx;
                        double len = Math.hypot(dx, dy);
                        if (len < 1e-6 || amp < 0.15) continue;
                        // Arrows follow the traced direction while cos ωt ≥ 0 and reverse when it
                        // is negative. Below amp 0.15 they are omitted because the field is near
                        // zero.
                        double sg = cosWt >= 0 ? 1 : -1;
                        dx /= len;
                        dy /= len;
                        dx *= sg;
                        dy *= sg;
                        double x = cx + sgn * mid[0] * rPx, y = cy - mid[1] * rPx;
                        AntennaKit.arrow(arrows, x - dx * 4, y - dy * 4, x + dx * 4, y + dy * 4, 7);
                    }
                }
            }
            AntennaKit.stroke(g, 1.6f);
            g.setPaint(AntennaKit.alpha(st.neg, alpha));
            g.draw(arrows);
        }

        // the loop wire (edge view), drawn over the field
        AntennaKit.stroke(g, st.wireW);
        g.setPaint(st.wire);
        GeneralPath wire = new GeneralPath();
        wire.moveTo(cx - rPx, cy);
        wire.lineTo(cx + rPx, cy);
        g.draw(wire);

        // crossing current: ⊙ on one side, ⊗ on the other,
        // swapping every half period
        if (m.show.contains("current")) {
            int a = (int) (110 + 145 * amp);
            double rr = 8;
            for (int side = -1; side <= 1; side += 2) {
                // When cos ωt ≥ 0 the right conductor shows current out of the page (⊙) and the
                // left shows current into it (⊗); the two swap each half period.
                boolean out = (side > 0) == (cosWt >= 0);
                double x = cx + side * rPx;
                g.setPaint(AntennaKit.alpha(st.current, 255));
                AntennaKit.stroke(g, 2f);
                g.draw(new Ellipse2D.Double(x - rr, cy - rr, 2 * rr, 2 * rr));
                g.setPaint(AntennaKit.alpha(st.pos, a));
                if (out) {
                    AntennaKit.stroke(g, 5f);
                    GeneralPath dot = new GeneralPath();
                    // A 1 px segment stroked 5 px wide draws the ⊙ centre dot.
                    dot.moveTo(x - 0.5, cy);
                    dot.lineTo(x + 0.5, cy);
                    g.draw(dot);
                } else {
                    AntennaKit.stroke(g, 2f);
                    GeneralPath cross = new GeneralPath();
                    cross.moveTo(x - rr * 0.6, cy - rr * 0.6);
                    cross.lineTo(x + rr * 0.6, cy + rr * 0.6);
                    cross.moveTo(x - rr * 0.6, cy + rr * 0.6);
                    cross.lineTo(x + rr * 0.6, cy - rr * 0.6);
                    g.draw(cross);
                }
            }
        }
    }

    private void drawTop(NTxGraphics g, AntennaKit.Mode m, AntennaKit.Style st,
                         double cx, double cy, double rPx, double cosWt) {
        // the wire ring (looking down its axis)
        AntennaKit.stroke(g, st.wireW);
        g.setPaint(st.wire);
        GeneralPath circle = new GeneralPath();
        // 91 points from s = 0 to 90 inclusive, so the last point repeats the first and closes the
        // ring.
        for (int s = 0; s <= 90; s++) {
            double a = 2 * Math.PI * s / 90;
            if (s == 0) circle.moveTo(cx + rPx * Math.cos(a), cy - rPx * Math.sin(a));
            else circle.lineTo(cx + rPx * Math.cos(a), cy - rPx * Math.sin(a));
        }
        g.draw(circle);

        if (!m.show.contains("current")) return;
        double amp = Math.abs(cosWt);
        double dir = cosWt >= 0 ? 1 : -1;
        int n = 8;
        GeneralPath arrows = new GeneralPath();
        for (int k = 0; k < n; k++) {
            // Eight arrows centred between the compass points, at 22.5°, 67.5°, and so on.
            double a = 2 * Math.PI * (k + 0.5) / n;
            // Half arc span is π/8 · 0.75 scaled by amp, but never below 25 %. At amp = 1 each
            // arrow spans 2 · 16.9° ≈ 33.8°.
            double half = Math.PI / n * 0.75 * Math.max(0.25, amp);
            // dir swaps the start and end angles, so the arrows reverse with the sign of cos ωt.
            double a1 = a - dir * half, a2 = a + dir * half;
            AntennaKit.arrow(arrows, cx + rPx * Math.cos(a1), cy - rPx * Math.sin(a1),
                    cx + rPx * Math.cos(a2), cy - rPx * Math.sin(a2), 8);
        }
        AntennaKit.stroke(g, Math.max(2f, st.lineW));
        g.setPaint(st.current);
        g.draw(arrows);

        // the dot at the center: H (B) along ±z
        double rr = 6 + 10 * amp;
        // The centre marker grows from 6 px to 16 px with amp; it shows a dot (H out of the page)
        // for cos ωt ≥ 0 and a cross otherwise.
        g.setPaint(AntennaKit.alpha(st.neg, (int) (110 + 145 * amp)));
        AntennaKit.stroke(g, 2f);
        g.draw(new Ellipse2D.Double(cx - rr, cy - rr, 2 * rr, 2 * rr));
        if (cosWt >= 0) {
            AntennaKit.stroke(g, Math.max(5f, (float) rr * 0.5f));
            GeneralPath dot = new GeneralPath();
            dot.moveTo(cx - 0.5, cy);
            dot.lineTo(cx + 0.5, cy);
            g.draw(dot);
        } else {
            GeneralPath cross = new GeneralPath();
            cross.moveTo(cx - rr * 0.6, cy - rr * 0.6);
            cross.lineTo(cx + rr * 0.6, cy + rr * 0.6);
            cross.moveTo(cx - rr * 0.6, cy + rr * 0.6);
            cross.lineTo(cx + rr * 0.6, cy - rr * 0.6);
            g.draw(cross);
        }
    }

    private static double presetCirc(String preset) {
        // Names tiny through large map to C/λ. An unrecognised preset falls back to the same 0.10
        // as "small".
        switch (AntennaKit.norm(preset)) {
            case "tiny":
                return 0.03;
            case "small":
                return 0.10;
            case "medium":
                return 0.30;
            case "large":
            case "resonant":
            case "full":
                return 1.0;
            default:
                return 0.10;
        }
    }

    /** Radiation resistance of a single-turn loop, integrating the J₁ pattern with Simpson's rule. */
    static double radiationResistance(double ka) {
        // Simpson's rule needs an even number of intervals; 120 intervals gives 1.5° steps over
        // 0..π.
        int n = 120;
        double h = Math.PI / n;
        double s = 0;
        for (int i = 0; i <= n; i++) {
            double t = i * h;
            double v = AntennaKit.j1(ka * Math.sin(t));
            v = v * v * Math.sin(t);
            // Simpson weights 1, 4, 2, 4, …, 4, 1, with the odd indices weighted 4.
            s += (i == 0 || i == n) ? v : (i % 2 == 1 ? 4 * v : 2 * v);
        }
        // ∫J₁²(ka sinθ) sinθ dθ ≈ s·h/3. For small ka, J₁(x) ≈ x/2 makes the integral (ka)²/3, so
        // Rr ≈ η·π/6·(ka)⁴ ≈ 197(ka)⁴.
        return ETA * Math.PI / 2 * ka * ka * s * h / 3;
    }

    /** B in the x–z plane of a unit-radius, unit-current ring, by discretized Biot-Savart. */
    private static double[] bField(double x, double z) {
        // The ring lies in the x–y plane at z = 0 and is split into 48 segments sampled at their
        // midpoints; the field point is (x, 0, z).
        int n = 48;
        double bx = 0, bz = 0;
        double dpsi = 2 * Math.PI / n;
        for (int k = 0; k < n; k++) {
            double psi = dpsi * (k + 0.5);
            double sx = Math.cos(psi), sy = Math.sin(psi);
            // dl is the unit-circle tangent (−sinψ, cosψ, 0) times dψ; r runs from the segment to
            // the field point.
            double dlx = -sy * dpsi, dly = sx * dpsi;
            double rx = x - sx, ry = -sy, rz = z;
            double r2 = rx * rx + ry * ry + rz * rz;
            // |r|³, with 1e-12 added so a point on the wire does not divide by zero. The constant
            // μ₀I/4π is dropped because callers only use the field direction.
            double r3 = r2 * Math.sqrt(r2) + 1e-12;
            bx += dly * rz / r3;
            // Only the x and z components of dl × r are summed; By cancels in this plane by
            // symmetry between ψ and −ψ.
            bz += (dlx * ry - dly * rx) / r3;
        }
        return new double[]{bx, bz};
    }

    private static List<double[]> traceLine(double sx, double sz, double limit) {
        List<double[]> fwd = traceDir(sx, sz, 1, limit);
        List<double[]> bwd = traceDir(sx, sz, -1, limit);
        List<double[]> out = new ArrayList<>();
        // Backward points are reversed so that backward, seed and forward form one continuous
        // polyline.
        for (int i = bwd.size() - 1; i >= 0; i--) out.add(bwd.get(i));
        out.add(new double[]{sx, sz});
        out.addAll(fwd);
        return out;
    }

    private static List<double[]> traceDir(double sx, double sz, int dir, double limit) {
        List<double[]> pts = new ArrayList<>();
        // Step length is 0.05 loop radii along the unit field direction.
        double ds = 0.05;
        double x = sx, z = sz;
        // The 1400-step cap limits a line to about 70 loop radii when it neither closes nor leaves
        // the limit.
        for (int step = 0; step < 1400; step++) {
            double[] b1 = bField(x, z);
            double n1 = Math.hypot(b1[0], b1[1]);
            if (n1 < 1e-12) break;
            // Midpoint (second-order Runge–Kutta) step: it takes a half step, re-evaluates the
            // field there, then makes the full step along the new direction.
            double mx = x + dir * ds / 2 * b1[0] / n1, mz = z + dir * ds / 2 * b1[1] / n1;
            double[] b2 = bField(mx, mz);
            double n2 = Math.hypot(b2[0], b2[1]);
            if (n2 < 1e-12) break;
            x += dir * ds * b2[0] / n2;
            z += dir * ds * b2[1] / n2;
            if (Math.hypot(x, z) > limit) break;
            pts.add(new double[]{x, z});
            // After more than 40 steps (2 radii travelled), coming back within 0.06 of the seed
            // counts as a closed line; the seed is appended and tracing stops.
            if (step > 40 && Math.hypot(x - sx, z - sz) < ds * 1.2) {
                pts.add(new double[]{sx, sz});
                break;
            }
        }
        return pts;
    }
}
