package net.obnevex.ntexup.engine;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import net.obnevex.ntexup.api.document.elem2d.NTxBounds2D;
import net.obnevex.ntexup.api.document.node.NTxNode;
import net.obnevex.ntexup.api.engine.NTxCompiledDocument;
import net.obnevex.ntexup.api.engine.NTxCompiledPage;
import net.obnevex.ntexup.api.engine.NTxNodeBuilderContext;
import net.obnevex.ntexup.api.extension.NTxNodeBuilder;
import net.obnevex.ntexup.api.renderer.NTxGraphics;
import net.obnevex.ntexup.api.renderer.NTxRendererContext;

/**
 * The engine: the node types registered with {@link ServiceLoader}, the document reader and the
 * page renderer.
 */
public class NTxEngine {

    private final Map<String, NTxNodeBuilderContext> types = new HashMap<>();

    public NTxEngine() {
        for (NTxNodeBuilder builder : ServiceLoader.load(NTxNodeBuilder.class)) {
            NTxNodeBuilderContext context = new NTxNodeBuilderContext();
            builder.build(context);
            types.put(context.getId(), context);
        }
    }

    /**
     * Reads a {@code .ntx} file, or the {@code .ntx} files of a folder in file-name order.
     *
     * @throws IllegalArgumentException with the message {@code path:line: message} for an error in
     *                                  the document
     */
    public NTxCompiledDocument read(Path doc) {
        return new NTxDocumentReader(types).read(doc);
    }

    /**
     * Draws the page on a white area of the given size, its nodes in equal horizontal bands, top to
     * bottom, and tells whether any node requested an animation frame.
     */
    public boolean render(NTxCompiledPage page, Graphics2D g, double width, double height, boolean print,
                          boolean pageShowing, double pageElapsedSeconds) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fill(new Rectangle2D.Double(0, 0, width, height));
        List<NTxNode> nodes = page.compiledPage().getChildren();
        double band = height / Math.max(1, nodes.size());
        boolean animationFrame = false;
        for (int i = 0; i < nodes.size(); i++) {
            NTxNode node = nodes.get(i);
            Graphics2D ng = (Graphics2D) g.create();
            try {
                NTxRendererContext ctx = new NTxRendererContext(node, new NTxGraphics(ng),
                        new NTxBounds2D(0, i * band, width, band), print, pageShowing, pageElapsedSeconds);
                types.get(node.getType()).render(ctx);
                animationFrame |= ctx.isAnimationFrameRequested();
            } finally {
                ng.dispose();
            }
        }
        return animationFrame;
    }
}
