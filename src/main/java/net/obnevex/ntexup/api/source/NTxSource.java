package net.obnevex.ntexup.api.source;

import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.util.NOptional;

/**
 * The file a node was read from.
 */
public final class NTxSource {

    private final NPath path;

    public NTxSource(NPath path) {
        this.path = path;
    }

    public NOptional<NPath> path() {
        return NOptional.ofNullable(path);
    }
}
