package net.obnevex.ntexup.api.engine;

import net.obnevex.ntexup.api.document.node.NTxNode;
import net.obnevex.ntexup.api.source.NTxSource;

/**
 * One page of a compiled document. {@code index} is zero-based; the engine does not transform pages,
 * so the compiled and the raw page are the same node.
 */
public record NTxCompiledPage(int index, NTxNode compiledPage, NTxNode rawPage, NTxSource source) {
}
