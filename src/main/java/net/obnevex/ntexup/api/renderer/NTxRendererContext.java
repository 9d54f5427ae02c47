package net.obnevex.ntexup.api.renderer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.util.function.Consumer;

import net.obnevex.ntexup.api.document.elem2d.NTxBounds2D;
import net.obnevex.ntexup.api.document.node.NTxNode;
import net.obnevex.ntexup.api.eval.NTxValue;
import net.obnevex.nuts.util.NOptional;

/**
 * What one node draw sees: the node, its graphics and bounds, the mode of the drawing (print,
 * animate, page showing, page clock), and where it asks for the next animation frame.
 */
public final class NTxRendererContext {

    private final NTxNode node;
    private final NTxGraphics graphics;
    private final NTxBounds2D bounds;
    private final boolean print;
    private final boolean pageShowing;
    private final double pageElapsedSeconds;
    private boolean animationFrameRequested;

    public NTxRendererContext(NTxNode node, NTxGraphics graphics, NTxBounds2D bounds, boolean print,
                              boolean pageShowing, double pageElapsedSeconds) {
        this.node = node;
        this.graphics = graphics;
        this.bounds = bounds;
        this.print = print;
        this.pageShowing = pageShowing;
        this.pageElapsedSeconds = pageElapsedSeconds;
    }

    public NTxNode node() {
        return node;
    }

    public NTxGraphics graphics() {
        return graphics;
    }

    public NTxBounds2D selfBounds2D() {
        return bounds;
    }

    /** Runs body with the clip narrowed to b, then restores the clip. */
    public void withinClip(NTxBounds2D b, Consumer<NTxRendererContext> body) {
        Shape clip = graphics.graphics2D().getClip();
        graphics.graphics2D().clip(new Rectangle2D.Double(b.minX(), b.minY(), b.widthX(), b.widthY()));
        try {
            body.accept(this);
        } finally {
            graphics.graphics2D().setClip(clip);
        }
    }

    /** Outlines the node's bounds in its {@code contour-color}; nothing when that is unset. */
    public void drawContour() {
        Paint p = getColorProperty("contour-color").orNull();
        if (p != null) {
            graphics.setPaint(p);
            graphics.setStroke(new BasicStroke(1f));
            graphics.drawRect(bounds.minX(), bounds.minY(), bounds.widthX(), bounds.widthY());
        }
    }

    public NOptional<Object> computePropertyValue(String name) {
        return NOptional.ofNullable(node.getPropertyValue(name));
    }

    public NOptional<Paint> getColorProperty(String name) {
        return NTxValue.of(node.getPropertyValue(name)).asPaint();
    }

    /** The node's {@code color}, else black. */
    public Paint getLineColor(boolean useStyle) {
        return getColorProperty("color").orElse(Color.BLACK);
    }

    public boolean isPrint() {
        return print;
    }

    public boolean isAnimate() {
        return node.isAnimate();
    }

    public boolean isPageShowing() {
        return pageShowing;
    }

    public double pageElapsedSeconds() {
        return pageElapsedSeconds;
    }

    public void requestAnimationFrame(boolean request) {
        animationFrameRequested |= request;
    }

    public boolean isAnimationFrameRequested() {
        return animationFrameRequested;
    }
}
