package net.obnevex.ntexup.api.extension;

import net.obnevex.ntexup.api.engine.NTxNodeBuilderContext;

/**
 * A node type: {@link #build} names it, declares its parameters and gives its render function.
 * Implementations are registered with {@link java.util.ServiceLoader}.
 */
public interface NTxNodeBuilder {
    void build(NTxNodeBuilderContext context);
}
