/*
 * Renders a Yagi-Uda array as a document node: build registers the id and accepted named params
 * and hands drawing to render, which reads and clamps the element lengths, positions and driven
 * index and solves the array once with YagiSolver. It then shares that single Result with every
 * drawing step: the optional wave field, the boom, the elements (front view through drawFront, top
 * view inline), rays, the polar pattern and the label block. One pixels-per-λ scale, lambdaPx,
 * places all geometry, and the animation phase m.wt drives the currents and waves, with a new
 * frame requested while animation is on.
 */
package net.obnevex.ntexup.extension.antennas;

import java.awt.Color;
import java.awt.Paint;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.DoubleUnaryOperator;

import net.obnevex.ntexup.api.document.elem2d.NTxBounds2D;
import net.obnevex.ntexup.api.document.node.NTxNode;
import net.obnevex.ntexup.api.engine.NTxNodeBuilderContext;
import net.obnevex.ntexup.api.extension.NTxNodeBuilder;
import net.obnevex.ntexup.api.renderer.NTxGraphics;
import net.obnevex.ntexup.api.renderer.NTxRendererContext;
import net.obnevex.ntexup.extension.antennas.phys.AntennaKit;
import net.obnevex.ntexup.extension.antennas.phys.YagiSolver;
import net.obnevex.nuts.math.NDoubleComplex;

import static net.obnevex.ntexup.extension.antennas.phys.AntennaKit.clamp;
import static net.obnevex.ntexup.extension.antennas.phys.AntennaKit.dbl;
import static net.obnevex.ntexup.extension.antennas.phys.AntennaKit.list;
import static net.obnevex.ntexup.extension.antennas.phys.AntennaKit.paint;

/**
 * {@code yagi-uda} — a Yagi-Uda array solved with {@link YagiSolver}, drawn in a
 * "front" or "top" view with element currents, optional wave field and rays,
 * a polar radiation pattern and a summary of Zin, SWR(Z0), directivity,
 * front-to-back ratio and half-power beamwidth.
 *
 * Element lengths and positions are given in λ; the "driven" param is the
 * index of the driven element (elements before it are reflectors, after it
 * directors).
 */
public class YagiUdaBuilder implements NTxNodeBuilder {

    /**
     * Every show token the node understands; DEFAULT_SHOW below leaves out waves and rays, so
     * those appear only when asked for.
     */
    private static final String ALL = "current,arrows,values,waves,rays,pattern,labels";
    private static final String DEFAULT_SHOW = "current,arrows,values,pattern,labels";

    @Override
    public void build(NTxNodeBuilderContext builderContext) {
        // Declares the node id, restricts the named params to this list (via AntennaKit.params)
        // and routes rendering to render.
        builderContext.id("yagi-uda")
                .parseParam()
                .matchesNamedPair(AntennaKit.params(
                        "directors", "lengths", "positions", "driven", "radius",
                        "view", "plane", "z0",
                        "reflector-color", "driven-color", "director-color",
                        "min-wire"
                ))
                .end()
                .renderComponent(this::render);
    }

    private void render(NTxRendererContext rc) {
        NTxNode node = rc.node();
        NTxBounds2D b = rc.selfBounds2D();
        double w = b.widthX(), h = b.widthY();
        AntennaKit.Mode m = AntennaKit.mode(rc, DEFAULT_SHOW, ALL);
        AntennaKit.Style st = AntennaKit.style(rc, h);
        boolean top = "top".equalsIgnoreCase(AntennaKit.str(node, "view", "front"));
        boolean ePlane = "e".equalsIgnoreCase(AntennaKit.str(node, "plane", "H"));
        boolean pattern = m.show.contains("pattern");

        // The director count is only used to build the default lengths and positions; the cast
        // truncates, so 3.7 gives 3, and the range is 0..12.
        int nd = (int) clamp(dbl(node, "directors", 3), 0, 12);
        double[] len = list(node, "lengths", defaultLengths(nd));
        double[] pos = list(node, "positions", defaultPositions(nd));
        // Lengths and positions are paired by index, so any surplus entries in the longer list are
        // dropped.
        int n = Math.min(len.length, pos.length);
        len = Arrays.copyOf(len, n);
        pos = Arrays.copyOf(pos, n);
        // Clamping to 0.05..0.95 λ also keeps sin(π·len), used as a divisor in drawFront, at least
        // sin(0.05π) ≈ 0.156.
        for (int i = 0; i < n; i++) len[i] = clamp(len[i], 0.05, 0.95);
        // Default 1 matches the default layout, where index 0 is the single reflector.
        int drv = (int) clamp(dbl(node, "driven", 1), 0, n - 1);
        double radius = Math.max(1e-4, dbl(node, "radius", 0.003));

        YagiSolver.Result r = YagiSolver.solve(len, pos, drv, radius);

        Paint cRefl = paint(node, "reflector-color", new Color(0xc62828));
        Paint cDrv = paint(node, "driven-color", new Color(0x1565c0));
        Paint cDir = paint(node, "director-color", new Color(0x2e7d32));

        // The pattern panel takes a fraction of the width, or nothing when hidden; for w = 600 and
        // the default 0.38 it is 228 px, leaving 372 px for the antenna.
        double patW = pattern ? w * clamp(dbl(node, "pattern-width", 0.38), 0.15, 0.7) : 0;
        double leftW = w - patW;
        int labelLines = m.show.contains("labels") ? 4 : 0;
        // Reserves room for four label lines at 1.3 × font size plus 10 px; with fontSize 12 that
        // is 72.4 px.
        double hEff = h - (labelLines > 0 ? labelLines * st.fontSize * 1.3 + 10 : 0);
        double cx = b.minX() + leftW / 2.0;
        double cy = b.minY() + hEff / 2.0;

        // Boom extent and longest element, used to fit the front view and size the wave rings.
        double xMin = pos[0], xMax = pos[0], lMax = len[0];
        for (int i = 0; i < n; i++) {
            xMin = Math.min(xMin, pos[i]);
            xMax = Math.max(xMax, pos[i]);
            lMax = Math.max(lMax, len[i]);
        }
        double xMid = (xMin + xMax) / 2.0;
        double span = xMax - xMin;

        double waveRMax = Math.min(leftW / 2.0, hEff / 2.0) - 2;
        double waveCount = Math.max(0.5, dbl(node, "wave-count", 2.5));
        // Top view fits waveCount wavelengths into the wave radius; front view fits the longest
        // element into 72% of the height and the span plus 0.4 λ into 90% of the width. Example:
        // hEff 300, lMax 0.495, leftW 372, span 0.85 gives min(436, 267.8) = 267.8 px per λ.
        double lambdaPx = top
                ? waveRMax / waveCount
                : Math.min(hEff * 0.72 / lMax, leftW * 0.9 / (span + 0.4));

        final double cosT = Math.cos(m.wt);
        double[] px = new double[n];
        // Element x positions are centred on the midpoint of the boom span, not on the driven
        // element.
        for (int i = 0; i < n; i++) px[i] = cx + (pos[i] - xMid) * lambdaPx;

        Paint[] col = new Paint[n];
        String[] names = new String[n];
        for (int i = 0; i < n; i++) {
            // Elements before drv are reflectors, drv is the driven one, the rest are directors;
            // with drv = 1 and three directors the names are R, D, d1, d2, d3, and with two
            // reflectors they become R1, R2.
            col[i] = i < drv ? cRefl : (i == drv ? cDrv : cDir);
            names[i] = i < drv ? (drv > 1 ? ("R" + (i + 1)) : "R") : (i == drv ? "D" : ("d" + (i - drv)));
        }

        NTxGraphics g = rc.graphics();
        // One pattern function, chosen by plane, feeds the rings, the rays and the polar plot so
        // they always agree.
        DoubleUnaryOperator patFn = psi -> r.pat(psi, ePlane);

        if (top && m.show.contains("waves")) {
            // Inner radius of the wave area: 1.1 × half the span or 0.35 λ, whichever is larger,
            // so the field is not drawn over the elements.
            double r0 = Math.max(span / 2.0 * lambdaPx * 1.1, 0.35 * lambdaPx);
            // Dividing by norm multiplies by r0 in λ and divides by fieldPeak, so the 1/d falloff
            // is referenced to the inner radius.
            double norm = r.fieldPeak / (r0 / lambdaPx);
            // Instantaneous field: real part of each current × g90 / d × e^{j(wt − 2πd)}, summed
            // over elements; distances are in λ and measured from the boom line cy.
            AntennaKit.Field f = (x, y) -> {
                double sr = 0;
                for (int k = 0; k < n; k++) {
                    double dx = x - px[k], dy = y - cy;
                    double d = Math.hypot(dx, dy) / lambdaPx;
                    // Points closer than 0.001 λ to an element are skipped so 1/d stays bounded.
                    if (d < 1e-3) continue;
                    NDoubleComplex c = r.cur[k].multiplyDouble(r.g90[k] / d)
                            .multiplyDoubleComplex(NDoubleComplex.ofPolar(1, m.wt - 2 * Math.PI * d));
                    sr += c.realValue();
                }
                return sr / norm;
            };
            // "rings" draws pattern-shaped rings; any other wave-style falls back to a sampled
            // field map with cells of at least 3 px.
            if ("rings".equalsIgnoreCase(AntennaKit.str(node, "wave-style", "field"))) {
                AntennaKit.rings(g, cx, cy, waveRMax, r0, lambdaPx, m.wt, st.wavePos, st.waveNeg,
                        st.lineW, (int) dbl(node, "wave-rings", 40), patFn);
            } else {
                AntennaKit.fieldMap(g, cx, cy, waveRMax, r0,
                        Math.max(3, dbl(node, "wave-cell", 5)), f, st.wavePos, st.waveNeg);
            }
        }

        AntennaKit.stroke(g, 1.5f);
        g.setPaint(AntennaKit.alpha(st.wire, 150));
        // The boom runs from the first to the last element in list order, 0.08 λ past each end.
        GeneralPath boom = new GeneralPath();
        boom.moveTo(px[0] - 0.08 * lambdaPx, cy);
        boom.lineTo(px[n - 1] + 0.08 * lambdaPx, cy);
        g.draw(boom);

        if (!top) {
            drawFront(g, m, st, node, r, px, cy, lambdaPx, col, names, cosT, leftW, b.minX());
        } else {
            // Top view: each element is an 8 px circle with a centre dot whose opacity follows
            // |I|·|cos(wt + arg I)|, capped at 1; a = 0.5 gives alpha 80 + 87.5 → 167.
            for (int i = 0; i < n; i++) {
                g.setPaint(col[i]);
                AntennaKit.stroke(g, 2.5f);
                g.draw(new Ellipse2D.Double(px[i] - 4, cy - 4, 8, 8));
                if (m.show.contains("current")) {
                    double a = Math.abs(r.cur[i].absDouble() * Math.cos(m.wt + r.cur[i].argDouble()));
                    g.setPaint(AntennaKit.alpha(col[i], (int) (80 + 175 * Math.min(1, a))));
                    AntennaKit.stroke(g, 5f);
                    GeneralPath dot = new GeneralPath();
                    dot.moveTo(px[i] - 0.5, cy);
                    dot.lineTo(px[i] + 0.5, cy);
                    g.draw(dot);
                }
                AntennaKit.text(g, names[i], px[i] - 5, cy + 22, Math.max(9, st.fontSize - 4), col[i], true);
            }
        }

        if (m.show.contains("rays")) {
            // Ray base radius: 55% of the wave radius in top view, otherwise 30% of the smaller
            // left-area side; at least 4 rays are drawn.
            double rb = top ? waveRMax * 0.55 : Math.min(leftW, hEff) * 0.3;
            AntennaKit.rays(g, cx, cy, rb, waveRMax * 0.4, Math.max(4, (int) dbl(node, "rays", 12)),
                    st.pattern, st.lineW, patFn);
        }

        if (pattern) {
            // Polar radius is 82% of half the smaller side of the pattern panel, which shares cy
            // with the antenna drawing.
            double R = Math.min(patW / 2.0, hEff / 2.0) * 0.82;
            AntennaKit.polar(g, b.minX() + leftW + patW / 2.0, cy, R, patFn,
                    AntennaKit.str(node, "pattern-scale", "field"), st.pattern, st.grid, st.lineW);
            AntennaKit.text(g, ePlane ? "E-plane" : "H-plane",
                    b.minX() + leftW + patW / 2.0 - 30, b.minY() + Math.max(9, st.fontSize - 4) + 2,
                    Math.max(9, st.fontSize - 4), st.grid, false);
        }

        if (m.show.contains("labels")) {
            double z0 = dbl(node, "z0", 50);
            // Reflection coefficient Γ = (Zin − Z0)/(Zin + Z0); for Zin = 25 Ω and Z0 = 50 Ω, Γ =
            // −1/3 and SWR = (1 + 1/3)/(1 − 1/3) = 2.
            NDoubleComplex gam = r.zin.subtractDoubleComplex(NDoubleComplex.of(z0, 0))
                    .divideDoubleComplex(r.zin.addDoubleComplex(NDoubleComplex.of(z0, 0)));
            // The 1e-6 floor keeps SWR finite when |Γ| reaches 1.
            double swr = (1 + gam.absDouble()) / Math.max(1e-6, (1 - gam.absDouble()));
            // Counts follow the same index split as the colours: drv reflectors, one driven
            // element, the rest directors; the plural "s" is added only for counts above one.
            int nDir = n - drv - 1;
            int nRef = drv;
            List<Object[]> lines = new ArrayList<>();
            lines.add(AntennaKit.line("Yagi-Uda  " + n + AntennaKit.tr(st.lang, " elements", " éléments") + "  (" + nRef + " " + AntennaKit.tr(st.lang, "reflector", "réflecteur") + (nRef > 1 ? "s" : "") + " + 1 " + AntennaKit.tr(st.lang, "driven", "rayonnant") + " + " + nDir + " " + AntennaKit.tr(st.lang, "director", "directeur") + (nDir > 1 ? "s" : "") + ")", st.text, true));
            lines.add(AntennaKit.line("D = " + AntennaKit.fmt(r.directivity, 1) + " (" + AntennaKit.fmt(10 * Math.log10(r.directivity), 1) + " dBi)   F/B = "
                    + AntennaKit.fmt(r.frontToBackDb, 1) + " dB   HPBW(H) = " + AntennaKit.fmt(r.hpbwDeg, 0) + "°", st.text, false));
            lines.add(AntennaKit.line("Zin = " + r.zin + " Ω   SWR(" + AntennaKit.fmt(z0, 0) + " Ω) = " + AntennaKit.fmt(swr, 1), st.text, false));
            lines.add(AntennaKit.line(AntennaKit.tr(st.lang,
                    "reflector longer, directors shorter than λ/2: currents lag → beam toward the directors",
                    "réflecteur plus long, directeurs plus courts que λ/2 : courants en retard → faisceau vers les directeurs"), st.grid, false));
            // The text block sits in the strip reserved below hEff.
            AntennaKit.textBlock(g, b.minX() + 6, b.minY() + hEff + 4, st.fontSize, lines);
        }

        rc.drawContour();
        // Asks for another frame only in animated mode, so the wt phase advances.
        if (m.anim) rc.requestAnimationFrame(true);
    }

    /** Front view: each element as a vertical wire (the driven one with a feed
     *  gap and marker), its animated current profile, current arrows and
     *  phasor values, then a beam arrow toward the directors. */
    private void drawFront(NTxGraphics g, AntennaKit.Mode m, AntennaKit.Style st, NTxNode node,
                           YagiSolver.Result r, double[] px, double cy, double lambdaPx,
                           Paint[] col, String[] names, double cosT,
                           double leftW, double leftX) {
        // Element count comes from the solver result, which is assumed to match px, col and names.
        int n = r.n;
        // Largest sideways current displacement: the smaller of 0.2 λ and 6% of the left width,
        // scaled by the bulge param.
        double bulgePx = Math.min(0.2 * lambdaPx, leftW * 0.06) * dbl(node, "bulge", 1.0);
        double aMax = 0;
        // s below is divided by the largest current magnitude, so the strongest element swings
        // over the full range −1..1.
        for (int i = 0; i < n; i++) aMax = Math.max(aMax, r.cur[i].absDouble());
        int nArrows = (int) dbl(node, "arrows", 5);
        int small = Math.max(9, st.fontSize - 4);
        for (int i = 0; i < n; i++) {
            double half = r.len[i] * lambdaPx / 2.0;
            double x = px[i];
            // element wire; the driven element is split at the feed gap
            g.setPaint(col[i]);
            AntennaKit.stroke(g, st.wireW);
            GeneralPath wire = new GeneralPath();
            // The driven wire leaves a 5 px gap at cy for the feed point, circled afterwards.
            if (i == r.drv) {
                wire.moveTo(x, cy - half);
                wire.lineTo(x, cy - 2.5);
                wire.moveTo(x, cy + 2.5);
                wire.lineTo(x, cy + half);
            } else {
                wire.moveTo(x, cy - half);
                wire.lineTo(x, cy + half);
            }
            g.draw(wire);
            if (i == r.drv) {
                AntennaKit.stroke(g, 1.5f);
                g.draw(new Ellipse2D.Double(x - 4, cy - 4, 8, 8));
            }
            // instantaneous relative current, shaped by a sinusoidal profile normalized by sin(π·len)
            double s = r.cur[i].absDouble() / aMax * Math.cos(m.wt + r.cur[i].argDouble());
            double sinKh = Math.sin(Math.PI * r.len[i]);
            if (m.show.contains("current")) {
                GeneralPath curve = new GeneralPath();
                int samples = 80;
                for (int k = 0; k <= samples; k++) {
                    double u = -1 + 2.0 * k / samples; // -1..1 along the element
                    // Standing-wave profile sin(π·len·(1 − |u|))/sin(π·len): zero at the tips and
                    // 1 at the centre; for len 0.5 at u = 0.5 it gives sin(π/4) ≈ 0.71.
                    double prof = Math.sin(Math.PI * r.len[i] * (1 - Math.abs(u))) / sinKh;
                    double xx = x + s * prof * bulgePx;
                    double yy = cy - u * half;
                    if (k == 0) curve.moveTo(xx, yy);
                    else curve.lineTo(xx, yy);
                }
                AntennaKit.stroke(g, st.lineW);
                g.draw(curve);
            }
            if (m.show.contains("arrows") && nArrows > 0) {
                GeneralPath arrows = new GeneralPath();
                // The element is split into nArrows equal cells with one arrow at each cell
                // centre; its signed length, 90% of the cell × s × prof, sets both size and
                // direction.
                double cell = 2.0 * half / nArrows;
                for (int k = 0; k < nArrows; k++) {
                    double u = -1 + (k + 0.5) * 2.0 / nArrows;
                    double prof = Math.sin(Math.PI * r.len[i] * (1 - Math.abs(u))) / sinKh;
                    double len = s * prof * cell * 0.9;
                    if (Math.abs(len) < 2.5) continue; // too short to draw
                    double yMid = cy - u * half;
                    // arrow points along ±y with the current, 8px off the wire
                    AntennaKit.arrow(arrows, x - 8, yMid + len / 2, x - 8, yMid - len / 2,
                            Math.min(5, Math.abs(len) * 0.5));
                }
                AntennaKit.stroke(g, Math.max(1.5f, st.lineW * 0.8f));
                g.draw(arrows);
            }
            AntennaKit.text(g, names[i], x - 5, cy - half - 6, small + 2, col[i], true);
            if (m.show.contains("values")) {
                String v = AntennaKit.fmt(r.cur[i].absDouble(), 2) + "∠" + AntennaKit.fmt(Math.toDegrees(r.cur[i].argDouble()), 0) + "°";
                // Alternate elements shift their value label down by one line so neighbouring
                // labels do not overlap.
                AntennaKit.text(g, v, x - AntennaKit.textWidth(v, small) / 2, cy + half + small + 4 + (i % 2) * (small + 3), small, col[i], false);
            }
        }
        // boom axis arrow pointing toward the directors
        double xEnd = px[n - 1] + 0.12 * lambdaPx;
        GeneralPath beam = new GeneralPath();
        // The beam arrow is 0.3 λ long but is cut off 4 px before the right edge of the left area
        // so it stays clear of the pattern panel.
        AntennaKit.arrow(beam, xEnd, cy, Math.min(xEnd + 0.3 * lambdaPx, leftX + leftW - 4), cy, 9);
        AntennaKit.stroke(g, 3f);
        g.setPaint(st.pattern);
        g.draw(beam);
    }

    /**
     * Default lengths in λ: reflector 0.495, driven 0.473, then directors tapering 0.44, 0.43,
     * 0.43, 0.425, repeating 0.425 for any further ones.
     */
    private static double[] defaultLengths(int directors) {
        double[] dirs = new double[]{0.44, 0.43, 0.43, 0.425};
        double[] out = new double[2 + directors];
        out[0] = 0.495;
        out[1] = 0.473;
        for (int i = 0; i < directors; i++) out[2 + i] = dirs[Math.min(i, dirs.length - 1)];
        return out;
    }

    /**
     * Default positions in λ: reflector at −0.20, driven at 0, a lone director at 0.20, otherwise
     * directors at 0.15 + 0.25·i (0.15, 0.40, 0.65 for three).
     */
    private static double[] defaultPositions(int directors) {
        double[] out = new double[2 + directors];
        out[0] = -0.20;
        out[1] = 0;
        for (int i = 0; i < directors; i++) out[2 + i] = directors == 1 ? 0.20 : (0.15 + 0.25 * i);
        return out;
    }
}
