/*
 * Registers a "field-colorbar" node with fifteen named parameters and three flags, and draws it as
 * a gradient legend. render rejects tiny nodes, runs renderBody clipped to the node bounds, and
 * then draws the contour. renderBody reads every setting through Props and fills the panel
 * background. It then lays out an inner bar rectangle and paints a 128-step gradient built by
 * rampColor. It finishes with the optional frame, ticks, min/max labels and title. Each colour
 * property is given a dark and a light default, and those defaults come from the D_/L_ constants.
 */
package net.obnevex.ntexup.extension.antennas;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.image.BufferedImage;

import net.obnevex.ntexup.api.document.elem2d.NTxBounds2D;
import net.obnevex.ntexup.api.engine.NTxNodeBuilderContext;
import net.obnevex.ntexup.api.extension.NTxNodeBuilder;
import net.obnevex.ntexup.api.renderer.NTxGraphics;
import net.obnevex.ntexup.api.renderer.NTxRendererContext;
import net.obnevex.ntexup.extension.antennas.phys.ColorRamp;

/**
 * Colour-bar (legend): vertical or horizontal gradient ramp, optional ticks,
 * frame, title, min/max labels and a theme.
 */
public class FieldColorBarBuilder implements NTxNodeBuilder {
    // ── theme colours (dark / light) ──────────────────────────────────
    private static final Color D_BG = new Color(0x0F121C);
    /**
     * Each D_/L_ pair is passed to Props.color as the dark and the light fallback for the matching
     * property below.
     */
    private static final Color L_BG = new Color(0xFFFFFF);
    private static final Color D_LABEL = new Color(0xB4C8DC);
    private static final Color L_LABEL = new Color(0x3A4F64);
    private static final Color D_TICK = new Color(0xDCE6F5);
    private static final Color L_TICK = new Color(0x33475C);
    private static final Color D_FRAME = new Color(0x4682BE);
    private static final Color L_FRAME = new Color(0x3B6C99);
    private static final Color D_TITLE = new Color(0x64DCFF);
    private static final Color L_TITLE = new Color(0x0B5E83);

    /**
     * Short aliases for the AWT font constants, passed to font() for labels and title.
     */
    private static final int PLAIN = Font.PLAIN;
    private static final int BOLD = Font.BOLD;
    private static final String SANS_SERIF = Font.SANS_SERIF;

    @Override
    public void build(NTxNodeBuilderContext c) {
        // The three show-* names are parsed as flags through asFlags(), while every other name is
        // a key/value pair read later by renderBody.
        c.id("field-colorbar")
                .parseParam()
                .matchesNamedPair(
                        "low-color", "mid-color", "high-color",
                        "gamma",
                        "orientation", "title", "min-label", "max-label",
                        "tick-count", "theme",
                        "bg", "label-color", "tick-color", "frame-color", "title-color")
                .asFlags()
                .matchesNamedPair("show-ticks", "show-frame", "show-title")
                .end()
                .renderComponent(this::render);
    }

    private void render(NTxRendererContext ctx) {
        NTxBounds2D b = ctx.selfBounds2D();
        // A node of 8 px or less in either dimension renders nothing, not even its contour.
        if (b.widthX() <= 8.0 || b.widthY() <= 8.0) {
            return;
        }
        // Clipping keeps the bar, labels and title inside the node, and the contour is drawn
        // afterwards.
        ctx.withinClip(b, this::renderBody);
        ctx.drawContour();
    }

    private void renderBody(NTxRendererContext ctx) {
        NTxBounds2D b = ctx.selfBounds2D();
        NTxGraphics g = ctx.graphics();
        final double x0 = b.minX();
        final double y0 = b.minY();
        final double w = b.widthX();
        final double h = b.widthY();
        // renderBody reads the bounds again itself, so it repeats the size guard.
        if (w <= 8.0 || h <= 8.0) {
            return;
        }

        // Any value other than "horizontal" (case ignored), including a typo, gives a vertical
        // bar.
        final boolean vertical = !"horizontal".equalsIgnoreCase(
                Props.string(ctx, "orientation", "vertical"));
        // Gamma is floored at 0.2 before it reaches ColorRamp.
        final double gamma = Math.max(0.2, Props.dbl(ctx, "gamma", 1.0));
        final boolean showTicks = Props.bool(ctx, "show-ticks", true);
        final boolean showFrame = Props.bool(ctx, "show-frame", true);
        final boolean showTitle = Props.bool(ctx, "show-title", true);
        // Clamped to 1..20, and the tick loop draws tickCount + 1 marks, so 5 gives six ticks at t
        // = 0, 0.2, … 1.
        final int tickCount = Math.max(1, Math.min(20, Props.integer(ctx, "tick-count", 5)));
        final String title = Props.string(ctx, "title", "");

        // ── theme & styling ──────────────────────────────────────────────
        final Color low = Props.color(ctx, "low-color", new Color(0x0A1226), new Color(0xEAF0FA));
        final Color high = Props.color(ctx, "high-color", new Color(0xFFE94E), new Color(0xC48A00));
        // The mid stop is optional, and a missing mid-color or a non-Color Paint falls back to a
        // two-stop ramp.
        Paint midP = ctx.getColorProperty("mid-color").orElse(null);
        final boolean hasMid = (midP instanceof Color);
        final Color mid = hasMid ? (Color) midP : null;
        final Color panelBg = Props.color(ctx, "bg", D_BG, L_BG);
        // fill the node rect so the bar hugs the panel
        g.setPaint(panelBg);
        g.fillRect(x0, y0, w, h);

        final Color labelColor = Props.color(ctx, "label-color", D_LABEL, L_LABEL);
        final Color tickColor = Props.color(ctx, "tick-color", D_TICK, L_TICK);
        final Color frameColor = Props.color(ctx, "frame-color", D_FRAME, L_FRAME);
        final Color titleColor = Props.color(ctx, "title-color", D_TITLE, L_TITLE);

        // ── text budget ──────────────────────────────────────────────────
        final boolean hasTitleTxt = showTitle && title != null && !title.trim().isEmpty();
        // A visible title reserves the top 16% of the height, and a blank or whitespace-only title
        // reserves none.
        final double titleH = hasTitleTxt ? h * 0.16 : 0;
        // Padding is 3% of the shorter side but at least 4 px, so a 200×60 node gets 4 px, not
        // 1.8.
        final double pad = Math.max(4, Math.min(w, h) * 0.03);

        // ── inner bar rect ──────────────────────────────────────────────
        final double bx, by, bw, bh;
        if (vertical) {
            // The vertical bar is at least 10 px wide and is centred horizontally by bx below.
            bw = Math.max(10, w - 2 * pad);
            // Height also loses a bottom band of max(6, 4% of h) for the min label and a top band
            // of max(9, 4% of h) for the max label. For example, h = 300 with no title and pad 4
            // gives 300 − 8 − 12 − 12 = 268.
            bh = h - titleH - 2 * pad - Math.max(6, h * 0.04) - Math.max(9, h * 0.04);
            bx = x0 + (w - bw) / 2;
            by = y0 + titleH + pad + Math.max(9, h * 0.04);
        } else {
            // Height also loses a bottom band of max(9, 4% of h) for the labels below the bar.
            bh = Math.max(10, h - 2 * pad - Math.max(9, h * 0.04));
            // The width also loses a right band of max(6, 4% of w). For example, w = 400 with pad
            // 12 gives 400 − 24 − 16 = 360.
            bw = w - 2 * pad - Math.max(6, w * 0.04);
            bx = x0 + pad;
            by = y0 + pad;
        }

        // ── bar image (drawn 8 px wide, scaled to rect) ─────────────────
        final int gres = 128;
        // The gradient is baked into an 8×128 image (128×8 when horizontal) and stretched by
        // drawImage to the bar rect, so there are always 128 colour steps whatever the bar size.
        final BufferedImage img = new BufferedImage(vertical ? 8 : gres, vertical ? gres : 8,
                BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < gres; i++) {
            // t runs from 0 at i = 0 to exactly 1 at i = 127.
            double t = i / (double) (gres - 1); // low -> high along the bar
            int col = rampColor(low, mid, high, hasMid, t, gamma);
            if (vertical) {
                // low at the bottom, matching the min label
                for (int cc = 0; cc < 8; cc++)
                    img.setRGB(cc, gres - 1 - i, col);
            } else {
                for (int rr = 0; rr < 8; rr++)
                    img.setRGB(i, rr, col);
            }
        }
        // drawImage takes integer coordinates, so the bar rect is rounded here while the frame
        // uses the unrounded doubles.
        g.graphics2D().drawImage(img,
                (int) Math.round(bx), (int) Math.round(by),
                (int) Math.round(bw), (int) Math.round(bh), null);

        // ── frame ───────────────────────────────────────────────────────
        if (showFrame) {
            g.setPaint(frameColor);
            g.setStroke(new BasicStroke(1.2f));
            g.drawRect(bx, by, bw, bh);
        }

        // ── ticks ───────────────────────────────────────────────────────
        if (showTicks) {
            g.setPaint(tickColor);
            g.setStroke(new BasicStroke(1.1f));
            // Ticks are 5 px long and evenly spaced including both ends. They stick out from the
            // right edge of a vertical bar or below a horizontal bar.
            for (int i = 0; i <= tickCount; i++) {
                double t = i / (double) tickCount;
                if (vertical) {
                    double tp = by + bh * t;
                    g.drawLine((int) Math.round(bx + bw), (int) Math.round(tp),
                            (int) Math.round(bx + bw + 5), (int) Math.round(tp));
                } else {
                    double tp = bx + bw * t;
                    g.drawLine((int) Math.round(tp), (int) Math.round(by + bh),
                            (int) Math.round(tp), (int) Math.round(by + bh + 5));
                }
            }
        }

        // ── labels ──────────────────────────────────────────────────────
        final String minLbl = Props.string(ctx, "min-label", "0");
        final String maxLbl = Props.string(ctx, "max-label", "1");
        // The label size is 4.5% of the shorter side with a floor of 8, and font() applies its own
        // floor of 7.
        g.setFont(font(SANS_SERIF, PLAIN, Math.max(8, Math.min(w, h) * 0.045)));
        g.setPaint(labelColor);
        if (vertical) {
            double minW = g.getFontMetrics().stringWidth(minLbl);
            // The min label is centred under the bar in the bottom band reserved by bh, matching
            // the low end painted at the bottom.
            g.drawString(minLbl, bx + bw / 2 - minW / 2, by + bh + Math.max(9, h * 0.04)); // below (low value)
            double maxW = g.getFontMetrics().stringWidth(maxLbl);
            g.drawString(maxLbl, bx + bw / 2 - maxW / 2, by - 4); // above
        } else {
            // In the horizontal case the min label is left-aligned to the bar start and the max
            // label right-aligned to its end, both in the band below.
            g.drawString(minLbl, bx, by + bh + Math.max(9, h * 0.04));
            double maxW = g.getFontMetrics().stringWidth(maxLbl);
            g.drawString(maxLbl, bx + bw - maxW, by + bh + Math.max(9, h * 0.04));
        }
        if (hasTitleTxt) {
            // The title is bold at 5% of h with a floor of 9, and its baseline sits at 62% of the
            // title band.
            g.setFont(font(SANS_SERIF, BOLD, Math.max(9, h * 0.05)));
            g.setPaint(titleColor);
            double tw = g.getFontMetrics().stringWidth(title);
            g.drawString(title, x0 + w / 2 - tw / 2, y0 + titleH * 0.62);
        }
    }

    /**
     * 3-stop ramp interpolation (low / optional mid / high) with gamma.
     */
    private static int rampColor(Color low, Color mid, Color high,
                                 boolean hasMid, double t, double gamma) {
        // re-use ColorRamp: build 2 ramps for the split case
        if (hasMid) {
            // With a mid stop, [0, 0.5) maps low→mid and [0.5, 1] maps mid→high, each stretched to
            // 0..1. For example, t = 0.75 becomes 0.5 on the mid→high ramp. A new ColorRamp is
            // built for each of the 128 samples.
            if (t < 0.5) {
                ColorRamp r = new ColorRamp(low.getRed(), low.getGreen(), low.getBlue(),
                        mid.getRed(), mid.getGreen(), mid.getBlue(), gamma);
                return r.color(t * 2);
            }
            ColorRamp r = new ColorRamp(mid.getRed(), mid.getGreen(), mid.getBlue(),
                    high.getRed(), high.getGreen(), high.getBlue(), gamma);
            return r.color((t - 0.5) * 2);
        }
        // Without a mid stop, a single low→high ramp takes t unchanged.
        ColorRamp r = new ColorRamp(low.getRed(), low.getGreen(), low.getBlue(),
                high.getRed(), high.getGreen(), high.getBlue(), gamma);
        return r.color(t);
    }

    private static Font font(String family, int style, double sizePx) {
        // The pixel size is rounded to an int with a floor of 7.
        return new Font(family, style, Math.max(7, (int) Math.round(sizePx)));
    }
}
