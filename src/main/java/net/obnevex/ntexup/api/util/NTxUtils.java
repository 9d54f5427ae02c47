package net.obnevex.ntexup.api.util;

import net.obnevex.ntexup.api.document.node.NTxNode;
import net.obnevex.ntexup.api.source.NTxSource;

public final class NTxUtils {

    private NTxUtils() {
    }

    /** The source the node was read from, or null. */
    public static NTxSource sourceOf(NTxNode node) {
        return node == null ? null : node.getSource();
    }
}
