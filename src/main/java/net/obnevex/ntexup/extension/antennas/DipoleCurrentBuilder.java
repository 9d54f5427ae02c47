package net.obnevex.ntexup.extension.antennas;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.util.LinkedHashSet;
import java.util.Set;

import net.obnevex.ntexup.api.document.elem2d.NTxBounds2D;
import net.obnevex.ntexup.api.document.node.NTxNode;
import net.obnevex.ntexup.api.engine.NTxNodeBuilderContext;
import net.obnevex.ntexup.api.eval.NTxValue;
import net.obnevex.ntexup.api.extension.NTxNodeBuilder;
import net.obnevex.ntexup.api.renderer.NTxGraphics;
import net.obnevex.ntexup.api.renderer.NTxRendererContext;

/**
 * Finite-length center-fed dipole. The wire is drawn along the page's vertical axis,
 * with its current distribution, charges, radiated waves and, to the right, the
 * far-field pattern. The wire and waves are centered on the dipole.
 *
 * <pre>
 * length               unset    ; in wavelengths. Blank -&gt; preset.
 * preset               half-wave; half-wave, full-wave, three-half-wave, two-wave, quarter-wave,
 *                                ; three-quarter-wave, short (0.1), hertzian (0.01)
 * phase                0        ; time phase wt in degrees. Static snapshot.
 * animate-period       2000     ; ms per oscillation cycle when animated
 * show                 <default>; base monitor panels: labels,envelope,current,charge,
 *                                ; arrows,waves,rays,pattern (or -token / all)
 * show-animate         base     ; animate-mode override; "base" = the base set
 * show-print           base     ; print-the-deck override; "base" = the base set
 * phase-print          unset    ; time phase (deg) used in print; unset = phase
 * pattern-width        0.42     ; fraction of width for the far-field pattern panel
 * pattern-scale        field    ; field | power
 * wavelength           auto     ; wavelength as a fraction of the height (unset or &lt;= 0 = auto)
 * wave-count           3        ; wavelengths across the wave radius in auto scale
 * wave-style           field    ; field = smooth |E| tiles (sampler), rings = arcs
 * wave-rings           40       ; max rings        wave-cell  5        ; field tile size in px
 * min-wire             0.14     ; min on-screen wire height, as a fraction of the height
 * bulge                1.0      ; waist scale of the sideways current / envelope
 * arrows               9        ; instantaneous current arrows along the wire (0=off)
 * charges              11       ; charge magnitudes along the wire (0=off)
 * charge-offset        14       ; px from wire to the +/- charge signs
 * charge-pos-color     #D32F2F  ; charge+ (red)         charge-neg-color  #1976D2
 * wire-color / wave-color / wave-neg-color / pattern-color / grid-color / text-color
 * line-width           2        ; wire-width 3  arrow line-width = 0.8x
 * color                <style>   ; current curve and arrows
 * </pre>
 */
public class DipoleCurrentBuilder implements NTxNodeBuilder {

    private static final String[] PARAMS = {
            "preset", "length", "phase", "animate-period", "show", "show-print", "show-animate", "phase-print",
            "pattern-scale", "pattern-width",
            "wavelength", "bulge", "arrows", "charges", "charge-offset",
            "min-wire", "wave-count", "wave-style", "wave-cell", "wave-rings", "rays",
            "wire-color", "charge-pos-color", "charge-neg-color", "wave-color", "wave-neg-color",
            "pattern-color", "grid-color", "text-color", "line-width", "wire-width", "font-size"
    };
    private static final String ALL = "current,envelope,charge,arrows,waves,rays,pattern,labels";
    // Default monitor deck: current curve + charges + direction arrows + far-field pattern + legend.
    private static final String DEFAULT_SHOW = "current,charge,arrows,pattern,labels";

    @Override
    public void build(NTxNodeBuilderContext bctx) {
        bctx.id("dipole-current")
                .parseParam().matchesNamedPair(PARAMS).end()
                .renderComponent(this::render);
    }

    private void render(NTxRendererContext rc) {
        NTxBounds2D b = rc.selfBounds2D();
        // Regions 4 px or smaller on either axis draw nothing, not even the contour.
        if (b.widthX() <= 4 || b.widthY() <= 4) {
            return;
        }
        rc.withinClip(b, this::renderBody);
        // The contour is drawn after the clip is released, so the outline is not clipped.
        rc.drawContour();
    }

    private void renderBody(NTxRendererContext rc) {
        NTxNode node = rc.node();
        double lenParam = dbl(node, "length", Double.NaN);
        // An explicit length overrides the preset.
        double l = !Double.isNaN(lenParam) ? lenParam : presetLength(str(node, "preset", "half-wave"));
        // Lengths of zero or below are floored so that the current, charge and pattern samples are
        // not all zero.
        l = Math.max(0.001, l);
        double periodMs = dbl(node, "animate-period", 2000);
        // A non-positive period would break the modulo below, so it falls back to the default.
        if (periodMs <= 0) {
            periodMs = 2000;
        }

        boolean print = rc.isPrint();
        boolean animMode = rc.isAnimate() && !print; // @animate inside a print shows the static snapshot
        boolean live = animMode && rc.isPageShowing(); // ticking only on the active page
        double phaseDeg = dbl(node, "phase", 0);
        if (print) {
            // In print, phase-print overrides phase and defaults to it.
            phaseDeg = dbl(node, "phase-print", phaseDeg);
        }
        double wt = Math.toRadians(phaseDeg);
        if (live) {
            double elapsedMs = rc.pageElapsedSeconds() * 1000.0;
            // The modulo keeps only the fraction of the current cycle, which is added to the
            // static phase. For example, 3.5 s at a 2000 ms period adds 0.75 * 2*pi.
            wt += 2 * Math.PI * ((elapsedMs % periodMs) / periodMs);
        }
        double cosWt = Math.cos(wt);
        double sinWt = Math.sin(wt);

        // Resolve which panels show, with per-mode overrides. "base" inside an override
        // expands to the base set.
        String baseSpec = str(node, "show", DEFAULT_SHOW);
        String showSpec = baseSpec;
        if (print) {
            // "base" is matched as a whole word, so "base,-pattern" expands to the base set first,
            // and the later "-pattern" then removes that panel.
            showSpec = str(node, "show-print", baseSpec).replaceAll("\\bbase\\b", baseSpec);
        } else if (animMode) {
            showSpec = str(node, "show-animate", baseSpec).replaceAll("\\bbase\\b", baseSpec);
        }
        Set<String> show = parseShow(showSpec);
        // The pattern flag also decides whether the right panel takes width from the layout.
        boolean pattern = show.contains("pattern");

        Paint currentPaint = rc.getLineColor(true);
        Paint wirePaint = paint(node, "wire-color", Color.DARK_GRAY);
        Paint posPaint = paint(node, "charge-pos-color", new Color(0xD32F2F));
        Paint negPaint = paint(node, "charge-neg-color", new Color(0x1976D2));
        Paint wavePos = paint(node, "wave-color", new Color(0xE65100));
        Paint waveNeg = paint(node, "wave-neg-color", new Color(0x0277BD));
        Paint patPaint = paint(node, "pattern-color", new Color(0x2E7D32));
        Paint gridPaint = paint(node, "grid-color", new Color(128, 128, 128));
        Paint textPaint = paint(node, "text-color", Color.DARK_GRAY);
        float lineW = (float) dbl(node, "line-width", 2);
        float wireW = (float) dbl(node, "wire-width", 3);

        NTxBounds2D b = rc.selfBounds2D();
        double w = b.widthX(), h = b.widthY();

        // Layout: the wire occupies a centered left sub-area; the far-field pattern a
        // right panel. The wire and waves are centered on the dipole.
        double patW = pattern ? w * clamp(dbl(node, "pattern-width", 0.42), 0.15, 0.70) : 0.0;
        double leftW = w - patW;
        double cx = b.minX() + leftW / 2.0;
        double cy = b.minY() + h / 2.0;

        // Wavelength scale so the visible wavefronts (or rays) fit cleanly in the
        // centered region.
        double waveRMax = Math.min(leftW / 2.0, h / 2.0) - 2.0;
        double waveCount = Math.max(0.5, dbl(node, "wave-count", 3));
        double lambdaPx;
        if (dbl(node, "wavelength", Double.NaN) > 0) {
            lambdaPx = dbl(node, "wavelength", 0.5) * h;             // manual: fraction of the height per wavelength
        } else if (show.contains("waves") || show.contains("rays")) {
            // Example: leftW 400, h 300 gives waveRMax 148. With wave-count 3 that is about 49 px
            // per wavelength.
            lambdaPx = waveRMax / waveCount;                          // wavefronts fill out to the edge
        } else {
            // For L below 1 the wavelength is 0.8 of the height, so a half-wave wire spans 0.4h.
            // For L of 1 or more the wire always spans 0.8h.
            lambdaPx = h * 0.80 / Math.max(l, 1.0);                   // wire fills most of the height
        }
        // On-screen wire length is L wavelengths at lambdaPx, floored by min-wire.
        double minWire = dbl(node, "min-wire", 0.14) * h;             // floor so short antennas stay visible
        // The floor makes short wires larger than their true scale. A Hertzian wire at 0.8h*0.01
        // would be 0.008h; it is shown at 0.14h instead.
        double wirePx = Math.max(l * lambdaPx, minWire);
        double halfPx = wirePx / 2.0;
        double bulgePx = Math.min(leftW * 0.30, h * 0.20) * dbl(node, "bulge", 1.0);

        // Normalize the current/charge by the peak |I| over the wire.
        double iMax = 0;
        // 201 samples at u steps of 0.01. For L up to 0.5 the peak is at the feed, sin(pi*L). The
        // guard below only prevents division by zero.
        for (int i = 0; i <= 200; i++) {
            iMax = Math.max(iMax, Math.abs(cur(-1 + i / 100.0, l)));
        }
        if (iMax < 1e-9) {
            iMax = 1;
        }

        // Far-field (field) pattern, sampled once.
        double[] pat = samplePattern(l);

        NTxGraphics g = rc.graphics();

        // --- 0) Wavefronts (behind the wire). ---
        if (show.contains("waves")) {
            double rMax = waveRMax;                           // stop before the panel/edge
            // The first wavefront starts at least a quarter wavelength out and at least 10% beyond
            // the wire tip.
            double r0 = Math.max(halfPx * 1.1, 0.25 * lambdaPx); // first wavefront just outside the wire
            // frac can exceed 1 while animating. The ring index start above absorbs this, since it
            // is derived from frac.
            double frac = wt / (2.0 * Math.PI);               // wave-peak phase, one period per 2*pi
            String style = str(node, "wave-style", "field");

            if (style.equalsIgnoreCase("rings")) {
                // Concentric instantaneous rings (alternating amplitude sign).
                int maxRings = (int) dbl(node, "wave-rings", 40);
                // Pick the first ring index at or beyond r0. Peaks and troughs of sin(wt -
                // 2*pi*r/lambda) sit at r = lambda*(frac - 0.25 + 0.5*j), so j is the ceiling of
                // 2*(r0/lambda - frac + 0.25). Consecutive j alternate sign, even j being a
                // positive crest, which matches the field tiles.
                int j = (int) Math.ceil((r0 / lambdaPx - frac + 0.25) * 2.0);
                stroke(g, lineW);
                // drawn counts loop passes, including ones skipped by continue, so wave-rings caps
                // iterations rather than visible rings. A value of 0 or less draws nothing.
                for (int drawn = 0; drawn < maxRings; j++, drawn++) {
                    double r = lambdaPx * (frac - 0.25 + 0.5 * j);
                    if (r > rMax) break;
                    if (r < r0) continue;
                    Paint base = Math.floorMod(j, 2) == 0 ? wavePos : waveNeg;
                    // 1/r falloff normalized to 1 at the first ring.
                    double fade = Math.min(1.0, r0 / r);
                    int seg = 90;
                    for (int s = 0; s < seg; s++) {
                        double a1 = 2 * Math.PI * s / seg, a2 = 2 * Math.PI * (s + 1) / seg;
                        // Opacity follows the pattern at the segment's middle angle. Segments
                        // under alpha 8 are skipped, so nulls leave gaps in the ring.
                        int alpha = (int) (235 * at(pat, (a1 + a2) / 2.0) * fade);
                        if (alpha < 8) continue;
                        GeneralPath piece = new GeneralPath();
                        piece.moveTo(cx + r * Math.sin(a1), cy - r * Math.cos(a1));
                        piece.lineTo(cx + r * Math.sin(a2), cy - r * Math.cos(a2));
                        g.setPaint(alpha(base, alpha));
                        g.draw(piece);
                    }
                }
            } else {
                // Default: filled field tiles E = At(theta)*sin(wt - 2pi R/lambda),
                // drawn as short horizontal strokes so the mesh stays light.
                double cell = Math.max(3.0, dbl(node, "wave-cell", 5.0));
                // Butt caps with width equal to the cell make each dash fill its cell square and
                // meet its neighbors without overlap.
                strokeButt(g, (float) cell);
                GeneralPath dash = new GeneralPath();
                // Scans a square grid. The radius test below trims it to the annulus between r0
                // and rMax.
                for (double py = cy - rMax; py <= cy + rMax; py += cell) {
                    for (double px = cx - rMax; px <= cx + rMax; px += cell) {
                        double dx = px - cx, dy = cy - py;
                        double r = Math.hypot(dx, dy);
                        if (r < r0 || r > rMax) continue;
                        // atan2(dx, dy) rather than (dy, dx) measures theta clockwise from
                        // straight up along the wire. This matches the sin/cos placement used by
                        // the rings, rays and polar plot. dy is cy - py because screen y grows
                        // downward.
                        double theta = Math.atan2(dx, dy);
                        double amp = at(pat, theta) * Math.min(1.0, r0 / r);
                        // e lies in [-1, 1]. Its sign chooses the wave color and its magnitude the
                        // opacity, at most 240.
                        double e = amp * Math.sin(wt - 2 * Math.PI * r / lambdaPx);
                        int alpha = (int) (240 * Math.abs(e));
                        if (alpha < 6) continue;
                        dash.reset();
                        dash.moveTo(px - cell / 2.0, py);
                        dash.lineTo(px + cell / 2.0, py);
                        g.setPaint(alpha(e > 0 ? wavePos : waveNeg, alpha));
                        g.draw(dash);
                    }
                }
            }
        }

        // --- 1) Wire (vertical centerline, straight up/down). The wire breaks at
        // +/-gap around the feed; the feed point is drawn as a small ring. ---
        double gap = 2.5;
        GeneralPath wire = new GeneralPath();
        // The wire breaks 2.5 px either side of the feed. The radius-4 ring drawn next covers the
        // break.
        wire.moveTo(cx, cy - halfPx); wire.lineTo(cx, cy - gap);
        wire.moveTo(cx, cy + gap);    wire.lineTo(cx, cy + halfPx);
        stroke(g, wireW); g.setPaint(wirePaint); g.draw(wire);
        stroke(g, 1.5f);                                   // feed gap: small open ring (terminals)
        g.draw(new Ellipse2D.Double(cx - 4, cy - 4, 8, 8));

        int samples = 120;
        // --- 2) Translucent current envelope, mirrored on both sides of the wire ---
        if (show.contains("envelope")) {
            GeneralPath envPos = new GeneralPath(), envNeg = new GeneralPath();
            for (int i = 0; i <= samples; i++) {
                double u = -1 + 2.0 * i / samples;
                double y = cy - u * halfPx;
                // Uses no time factor, so this is the fixed outer envelope. For L above 1 the
                // current changes sign, and the two traces cross the wire.
                double off = (cur(u, l) / iMax) * bulgePx;
                if (i == 0) { envPos.moveTo(cx + off, y); envNeg.moveTo(cx - off, y); }
                else { envPos.lineTo(cx + off, y); envNeg.lineTo(cx - off, y); }
            }
            stroke(g, 1.2f);
            g.setPaint(alpha(currentPaint, 90));
            g.draw(envPos); g.draw(envNeg);
        }

        // --- 3) Instantaneous current waisted curve, offset on the sideways axis (x) ---
        if (show.contains("current")) {
            GeneralPath curve = new GeneralPath();
            for (int i = 0; i <= samples; i++) {
                double u = -1 + 2.0 * i / samples;
                double y = cy - u * halfPx;
                // The instantaneous curve is the envelope scaled by cos(wt), so it swings between
                // the two envelope traces.
                double x = cx + (cur(u, l) / iMax) * cosWt * bulgePx;
                if (i == 0) curve.moveTo(x, y); else curve.lineTo(x, y);
            }
            stroke(g, lineW); g.setPaint(currentPaint); g.draw(curve);
        }

        // --- 4) Current-direction arrows along the wire, scaled by the instantaneous
        // current (driven by cos(wt)). ---
        int nArrows = (int) dbl(node, "arrows", 9);
        if (show.contains("arrows") && nArrows > 0) {
            GeneralPath arrows = new GeneralPath();
            double cell = wirePx / nArrows;
            double maxLen = cell * 0.90;
            for (int i = 0; i < nArrows; i++) {
                // Arrows sit at cell midpoints. With 9 arrows the middle one is at u = 0.
                double u = -1 + (i + 0.5) * 2.0 / nArrows;
                double v = cur(u, l) / iMax * cosWt;
                double len = v * maxLen;
                // Arrows under 2.5 px are dropped, so all arrows vanish near the zero crossings of
                // cos(wt).
                if (Math.abs(len) < 2.5) continue;
                double yMid = cy - u * halfPx;
                // Positive current puts y2 above y1, and the head is drawn at y2. dir flips the
                // head wings so they always trail the tip.
                double y1 = yMid + len / 2.0, y2 = yMid - len / 2.0;
                double head = Math.min(5.0, Math.abs(len) * 0.5);
                double dir = Math.signum(y2 - y1);
                arrows.moveTo(cx, y1); arrows.lineTo(cx, y2);
                arrows.moveTo(cx - head, y2 - dir * head); arrows.lineTo(cx, y2); arrows.lineTo(cx + head, y2 - dir * head);
            }
            stroke(g, Math.max(1.5f, lineW * 0.8f));
            g.setPaint(currentPaint); g.draw(arrows);
        }

        // --- 5) Charges (charge-pos color = +, charge-neg color = -): + / - signs beside
        // the wire, a quarter period out of phase with the current (driven by sin(wt)).
        // Each sign is faded by its magnitude. ---
        int nCharges = (int) dbl(node, "charges", 11);
        if (show.contains("charge") && nCharges > 0) {
            double xOff = dbl(node, "charge-offset", 14);
            stroke(g, 1.6f);
            for (int i = 0; i < nCharges; i++) {
                double u = -1 + (i + 0.5) * 2.0 / nCharges;
                // The charge factor is not divided by iMax; it already lies in [-1, 1]. Magnitudes
                // below 0.08 are skipped, and the rest map to alpha 70..255 and sign half-size
                // 2..6 px.
                double q = chg(u, l) * sinWt;
                double m = Math.abs(q);
                if (m < 0.08) continue;
                double x = cx - xOff, y = cy - u * halfPx;
                double r = 2.0 + 4.0 * m;
                int a = (int) (70 + 185 * m);
                GeneralPath sign = new GeneralPath();
                sign.moveTo(x - r, y); sign.lineTo(x + r, y);
                if (q > 0) { sign.moveTo(x, y - r); sign.lineTo(x, y + r); }   // vertical bar makes a "+"
                g.setPaint(alpha(q > 0 ? posPaint : negPaint, a));
                g.draw(sign);
            }
        }

        // --- Directivity & HPBW (field pattern) for the legend/pattern ---
        double dirD = directivity(pat);
        double hpbw = hpbwDeg(pat);

        // --- 6) Far-field FIELD-pattern polar plot, normalized, in its own right panel.
        // Polar angle is theta from the dipole axis (vertical = 0 deg, up = end-fire,
        // horizontal = broadside). Radius is the normalized field At(theta). ---
        if (pattern) {
            double pcx = b.minX() + leftW + patW / 2.0, pcy = cy;
            double R = Math.min(patW / 2.0, h / 2.0) * 0.82;
            boolean power = "power".equalsIgnoreCase(str(node, "pattern-scale", "field"));
            stroke(g, 1.0f);
            g.setPaint(alpha(gridPaint, 110));
            for (double rr : new double[]{0.5, 1.0}) {
                GeneralPath circle = new GeneralPath();
                for (int s = 0; s <= 72; s++) {
                    double a = 2 * Math.PI * s / 72.0;
                    double x = pcx + R * rr * Math.sin(a), y = pcy - R * rr * Math.cos(a);
                    if (s == 0) circle.moveTo(x, y); else circle.lineTo(x, y);
                }
                g.draw(circle);
            }
            GeneralPath axes = new GeneralPath();
            axes.moveTo(pcx, pcy - R * 1.08); axes.lineTo(pcx, pcy + R * 1.08);   // 0 deg (up, dipole axis)
            axes.moveTo(pcx - R * 1.08, pcy); axes.lineTo(pcx + R * 1.08, pcy);   // broadside (90 deg)
            g.draw(axes);
            GeneralPath lobe = new GeneralPath();
            int ps = 180;
            for (int s = 0; s <= ps; s++) {
                double a = 2 * Math.PI * s / ps;
                double f = at(pat, a);
                // Squaring keeps the peak at 1 and the nulls at 0, but narrows the lobe.
                if (power) f *= f;                                // optional power scaling
                double x = pcx + R * f * Math.sin(a), y = pcy - R * f * Math.cos(a);
                if (s == 0) lobe.moveTo(x, y); else lobe.lineTo(x, y);
            }
            stroke(g, lineW);
            g.setPaint(patPaint); g.draw(lobe);
        }

        // --- 7) Legend: current law, directivity + HPBW, length name ---
        if (show.contains("labels")) {
            // When font-size is unset the default is 5% of the height, at least 10.
            int fs = (int) dbl(node, "font-size", Math.max(10, h * 0.05));
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, fs));
            g.setPaint(textPaint);
            // Text starts at the bottom-left baseline, and each further line moves up by 1.3 font
            // heights.
            double x = b.minX() + 6, y = b.minY() + b.widthY() - 6;
            g.drawString("I(z,t) = I₀ sin[k(L/2 − |z|)] cos ωt", x, y); y -= fs * 1.3;
            // dBi is 10*log10(D). For example, D = 1.64 prints as 2.15 dBi.
            g.drawString(String.format("D = %.2f (%.2f dBi)   HPBW = %.0f°", dirD, 10 * Math.log10(dirD), hpbw),
                    x, y); y -= fs * 1.3;
            g.drawString(nameFor(l) + " dipole   L = " + trim(l) + " λ", x, y);
        }

        // --- 8) Augmented pattern: BOLD radiated rays from the dipole outward, length ∝ In(θ).
        // Toward the main lobe they're long and bold, in nulls they vanish.
        // Independent of the wavefronts. ---
        if (show.contains("rays")) {
            // At least 4 rays, whatever the parameter says.
            int nr = Math.max(4, (int) dbl(node, "rays", 12));
            double rb = waveRMax * 0.55;             // start clear of the wire + inner field rings
            double maxLen = waveRMax * 0.40;         // long enough to read the lobe
            stroke(g, Math.max(1.5f, lineW * 0.8f));
            g.setPaint(patPaint);
            for (int k = 0; k < nr; k++) {
                // The half-step offset keeps rays off the exact axes. With 12 rays they fall at
                // 15, 45, 75 deg and so on.
                double a = 2 * Math.PI * (k + 0.5) / nr;
                double f = at(pat, a);
                if (f < 0.06) continue;
                double len = maxLen * f;
                double dx = Math.sin(a), dy = -Math.cos(a);   // top = end-fire, right = broadside
                double x2 = cx + dx * (rb + len), y2 = cy + dy * (rb + len);
                double head = Math.min(6.0, len * 0.4);
                // Unit normal to the ray, used to spread the two head wings.
                double nx = -dy, ny = dx;
                GeneralPath ray = new GeneralPath();
                ray.moveTo(cx + dx * rb, cy + dy * rb); ray.lineTo(x2, y2);
                ray.moveTo(x2 - dx * head + nx * head * 0.6, y2 - dy * head + ny * head * 0.6);
                ray.lineTo(x2, y2);
                ray.lineTo(x2 - dx * head - nx * head * 0.6, y2 - dy * head - ny * head * 0.6);
                g.draw(ray);
            }
        }

        // Constructive/destructive labels for the wave and ray views.
        if (show.contains("labels") && (show.contains("waves") || show.contains("rays"))) {
            int fs = (int) dbl(node, "font-size", Math.max(10, h * 0.05));
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, fs));
            double am = mainLobe(pat);                    // constructive along the main lobe
            double rr = waveRMax * 0.95;
            g.setPaint(patPaint);                         // pattern color = constructive (main lobe)
            g.drawString("constructive",
                    cx + rr * Math.sin(am) * 0.80 - fs * 3, cy - rr * Math.cos(am) * 0.80 - 4);
            g.setPaint(negPaint);                         // charge-neg color = destructive
            // Set just right of the axis near the top, beside the end-fire null.
            g.drawString("destructive", cx + 6, cy - rr + fs);
        }

        // --- 9) Advance this page's animation while it shows ---
        if (animMode) {
            // A frame is requested whenever animation mode is on. The phase only advances while
            // the page is showing.
            rc.requestAnimationFrame(true);
        }
    }

    // ---- current / field model -----------------------------------------------------

    /**
     * Sine (center-fed) current at normalized wire position u in [-1,1]
     * (u=0 center feed, u=+-1 the ends), for length in wavelengths: sin(pi*L*(1-|u|)).
     */
    private static double cur(double u, double lengthWl) {
        // Zero at both tips (u = +-1). At the feed the value is sin(pi*L), which is 0 for a
        // full-wave dipole, so the peak then lies on the arms.
        return Math.sin(Math.PI * lengthWl * (1 - Math.abs(u)));
    }

    /**
     * Spatial charge-density factor, proportional to dI/dz: sign(u) cos(pi L (1-|u|)).
     */
    private static double chg(double u, double lengthWl) {
        // Odd in u, so the two arms carry opposite charge. It is 0 at the feed, so with an odd
        // charge count the middle sign (u = 0) is never drawn.
        return Math.signum(u) * Math.cos(Math.PI * lengthWl * (1 - Math.abs(u)));
    }

    /**
     * |In(theta)| for the centered sinusoidal current. halfKL = pi*L (L in wavelengths).
     * Zero at end-fire.
     */
    private static double field(double theta, double halfKL) {
        // At theta = 0 or pi the expression is 0/0. Its limit is 0, so both ends are forced to the
        // end-fire null.
        double s = Math.sin(theta);
        if (Math.abs(s) < 1e-9) {
            return 0.0; // end-fire null
        }
        return Math.abs((Math.cos(halfKL * Math.cos(theta)) - Math.cos(halfKL)) / s);
    }

    /** Sample |In(theta)| at half-degree steps over [0,180], normalized to its max. */
    private static double[] samplePattern(double lengthWl) {
        int n = 360;
        double hk = Math.PI * lengthWl;
        double[] f = new double[n + 1];
        double max = 0;
        for (int i = 0; i <= n; i++) {
            f[i] = field(i * Math.PI / n, hk);
            max = Math.max(max, f[i]);
        }
        // Skipped when every sample is zero, which avoids dividing by zero. Otherwise the peak
        // becomes exactly 1.
        if (max > 0) {
            for (int i = 0; i <= n; i++) {
                f[i] /= max;
            }
        }
        return f;
    }

    /** Linear interpolation of the sampled normalized field at angle theta (radians). */
    private static double at(double[] f, double a) {
        // Fold any angle into [0, pi] measured from the upward axis. The pattern is
        // mirror-symmetric about the wire, so 3*pi/2 (left, broadside) reads the same sample as
        // pi/2, and negative angles are handled by abs.
        a = Math.abs(a % (2 * Math.PI));
        if (a > Math.PI) {
            a = 2 * Math.PI - a;
        }
        // Map [0, pi] onto sample indices. With 361 samples, 90 deg gives x = 180. A value at or
        // past the last index returns f[last] so that f[i + 1] never overruns.
        double x = a / Math.PI * (f.length - 1);
        int i = (int) Math.floor(x);
        if (i >= f.length - 1) {
            return f[f.length - 1];
        }
        double t = x - i;
        return f[i] * (1 - t) + f[i + 1] * t;
    }

    /** Directivity D = 2/integral(|In|^2 sin) dtheta (linear). */
    private static double directivity(double[] f) {
        int n = f.length - 1;
        double d = Math.PI / n, sum = 0;
        // Trapezoid rule over [0, pi] of f^2 sin(theta). D = 2 / integral gives 1.5 for f =
        // sin(theta) and about 1.64 for the half-wave pattern. An all-zero pattern falls back to D
        // = 1.
        for (int i = 0; i < n; i++) {
            double a = f[i] * f[i] * Math.sin(i * d);
            double c = f[i + 1] * f[i + 1] * Math.sin((i + 1) * d);
            sum += 0.5 * (a + c) * d;
        }
        return sum > 0 ? 2.0 / sum : 1.0;
    }

    /** Half-power beamwidth of the power pattern, in degrees. */
    private static double hpbwDeg(double[] f) {
        // m is the first strict maximum, so when lobes tie the earliest angle wins.
        int n = f.length - 1, m = 0;
        for (int i = 1; i <= n; i++) {
            if (f[i] > f[m]) {
                m = i;
            }
        }
        int lo = m, hi = m;
        // Walk outward while power f^2 stays at or above 0.5. lo and hi stop on the first sample
        // below half power (or at 0 / n), so the width can be up to one half-degree step wider.
        // For f = sin(theta) this gives about 90 deg.
        while (lo > 0 && f[lo] * f[lo] >= 0.5) {
            lo--;
        }
        while (hi < n && f[hi] * f[hi] >= 0.5) {
            hi++;
        }
        return (hi - lo) * 180.0 / n;
    }

    /** Angle (radians) of the main lobe: the peak of the normalized field. */
    private static double mainLobe(double[] f) {
        int m = 0;
        for (int i = 1; i < f.length; i++) {
            if (f[i] > f[m]) {
                m = i;
            }
        }
        return m * Math.PI / (f.length - 1);
    }

    // ---- helpers -------------------------------------------------------------------

    private static double presetLength(String preset) {
        // norm keeps only lowercase letters, digits and dots, so "Half Wave" and "half-wave" both
        // match "halfwave". Null or unknown names give 0.5.
        switch (norm(preset)) {
            case "hertzian":
                return 0.01;
            case "short":
                return 0.1;
            case "quarterwave":
            case "quarter":
                return 0.25;
            case "halfwave":
            case "half":
                return 0.5;
            case "threequarter":
            case "threequarterwave":
                return 0.75;
            case "fullwave":
            case "full":
                return 1.0;
            case "threehalfwave":
            case "threehalf":
            case "1.5wave":
                return 1.5;
            case "twowave":
            case "2wave":
                return 2.0;
            default:
                return 0.5;
        }
    }

    private static String nameFor(double l) {
        String[][] names = {
                {"0.01", "Hertzian"}, {"0.1", "Short"}, {"0.25", "Quarter-wave"},
                {"0.5", "Half-wave"}, {"0.75", "Three-quarter-wave"}, {"1.0", "Full-wave"},
                {"1.5", "3/2-wave"}, {"2.0", "Two-wave"}
        };
        for (String[] n : names) {
            // Only exact preset lengths (within 1e-6) get a name. Any other length is labelled
            // "Center-fed".
            if (Math.abs(Double.parseDouble(n[0]) - l) < 1e-6) {
                return n[1];
            }
        }
        return "Center-fed";
    }

    private static String norm(String s) {
        return s == null ? "" : s.toLowerCase().replaceAll("[^a-z0-9.]", "");
    }

    private static Set<String> parseShow(String spec) {
        Set<String> out = new LinkedHashSet<>();
        // Tokens are applied left to right, so "-x" only removes what an earlier token added.
        // "all,-waves" drops waves, but "-waves,all" keeps them. An empty or blank spec yields an
        // empty set, and then only the wire and feed are drawn.
        for (String tok : spec.toLowerCase().split("[,;\\s]+")) {
            if (tok.isEmpty()) {
                continue;
            }
            if (tok.equals("all")) {
                for (String a : ALL.split(",")) {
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

    private static double dbl(NTxNode n, String name, double def) {
        return NTxValue.of(n.getPropertyValue(name)).asDouble().orElse(def);
    }

    private static String str(NTxNode n, String name, String def) {
        return NTxValue.of(n.getPropertyValue(name)).asString().orElse(def);
    }

    private static Paint paint(NTxNode n, String name, Paint def) {
        return NTxValue.of(n.getPropertyValue(name)).asPaint().orElse(def);
    }

    private static Paint alpha(Paint p, int a) {
        // Only plain colors are faded. Any other Paint is returned unchanged, so fading has no
        // effect on it.
        if (p instanceof Color) {
            Color c = (Color) p;
            return new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.max(0, Math.min(255, a)));
        }
        return p;
    }

    private static void stroke(NTxGraphics g, float width) {
        g.setStroke(new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
    }

    /**
     * Butt-capped, mitre-joined stroke for the field wave tiles, so each tile ends
     * exactly at its cell edge.
     */
    private static void strokeButt(NTxGraphics g, float width) {
        g.setStroke(new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
    }

    private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private static String trim(double v) {
        // Whole lengths print without a decimal, so 1.0 shows as "1" and 0.5 stays "0.5".
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
    }
}
