/*
 * Wraps a Graphics2D for node renderers. Paint, stroke and font set here stay on the wrapped
 * graphics and apply to every later draw and fill. The shape methods build java.awt.geom double
 * shapes, so fractional coordinates keep their sub-pixel placement. Renderers that need more, such
 * as changing the clip, reach the wrapped object through graphics2D().
 */
package net.obnevex.ntexup.api.renderer;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

/**
 * Drawing surface of a node. Coordinates are doubles and drawn as {@code java.awt.geom} shapes, not
 * rounded.
 */
public final class NTxGraphics {

    private final Graphics2D g;

    public NTxGraphics(Graphics2D g) {
        this.g = g;
    }

    /**
     * The same object the wrapper draws on, so any state changed through it, such as the clip,
     * affects every later call here.
     */
    public Graphics2D graphics2D() {
        return g;
    }

    public void setPaint(Paint paint) {
        g.setPaint(paint);
    }

    public void setStroke(Stroke stroke) {
        g.setStroke(stroke);
    }

    public void setFont(Font font) {
        g.setFont(font);
    }

    /**
     * Metrics of the font set last, so measure after setFont.
     */
    public FontMetrics getFontMetrics() {
        return g.getFontMetrics();
    }

    public void draw(Shape shape) {
        g.draw(shape);
    }

    public void fill(Shape shape) {
        g.fill(shape);
    }

    /**
     * The line runs between the two end points with the current stroke and paint.
     */
    public void drawLine(double x1, double y1, double x2, double y2) {
        g.draw(new Line2D.Double(x1, y1, x2, y2));
    }

    public void drawRect(double x, double y, double w, double h) {
        g.draw(new Rectangle2D.Double(x, y, w, h));
    }

    public void fillRect(double x, double y, double w, double h) {
        g.fill(new Rectangle2D.Double(x, y, w, h));
    }

    public void drawOval(double x, double y, double w, double h) {
        g.draw(new Ellipse2D.Double(x, y, w, h));
    }

    public void fillOval(double x, double y, double w, double h) {
        g.fill(new Ellipse2D.Double(x, y, w, h));
    }

    /**
     * arcW and arcH are the full width and height of the corner arcs.
     */
    public void drawRoundRect(double x, double y, double w, double h, double arcW, double arcH) {
        g.draw(new RoundRectangle2D.Double(x, y, w, h, arcW, arcH));
    }

    public void fillRoundRect(double x, double y, double w, double h, double arcW, double arcH) {
        g.fill(new RoundRectangle2D.Double(x, y, w, h, arcW, arcH));
    }

    /**
     * Arc2D.OPEN draws only the curve, without chords to the centre; start and extent are in
     * degrees.
     */
    public void drawArc(double x, double y, double w, double h, double start, double extent) {
        g.draw(new Arc2D.Double(x, y, w, h, start, extent, Arc2D.OPEN));
    }

    public void drawString(String text, double x, double y) {
        // y is the text baseline, not its top; coordinates become floats.
        g.drawString(text, (float) x, (float) y);
    }
}
