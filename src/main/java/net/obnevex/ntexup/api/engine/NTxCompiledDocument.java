package net.obnevex.ntexup.api.engine;

import java.util.List;

/**
 * A document ready to draw: its pages in order.
 */
public record NTxCompiledDocument(List<NTxCompiledPage> pages) {
}
