package net.obnevex.ntexup.api.document.node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obnevex.ntexup.api.source.NTxSource;
import net.obnevex.nuts.util.NOptional;

/**
 * A document node: its type, its properties as written, its child nodes (a page holds its nodes),
 * the source it was read from and its {@code @animate} mark.
 */
public class NTxNode {

    private final String type;
    private final Map<String, Object> properties;
    private final List<NTxNode> children = new ArrayList<>();
    private final NTxSource source;
    private final boolean animate;
    private final Map<String, Object> renderCache = new HashMap<>();

    public NTxNode(String type, Map<String, Object> properties, NTxSource source, boolean animate) {
        this.type = type;
        this.properties = properties;
        this.source = source;
        this.animate = animate;
    }

    public String getType() {
        return type;
    }

    /** The value as written, {@code Boolean.TRUE} for a bare flag, or null when absent. */
    public Object getPropertyValue(String name) {
        return properties.get(name);
    }

    public List<NTxNode> getChildren() {
        return children;
    }

    public NTxSource getSource() {
        return source;
    }

    public boolean isAnimate() {
        return animate;
    }

    public NOptional<Object> getRenderCache(String key) {
        return NOptional.ofNullable(renderCache.get(key));
    }

    public void setRenderCache(String key, Object value) {
        renderCache.put(key, value);
    }
}
