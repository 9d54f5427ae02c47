// Stand-in for the outside library net.obnevex.nuts (not served by any registry): only the members
// this program calls.
package net.obnevex.nuts.io;

import java.nio.file.Path;

/**
 * A file path; its text is {@link #toString()}.
 */
public final class NPath {

    private final Path path;

    private NPath(Path path) {
        this.path = path;
    }

    public static NPath of(Path path) {
        return new NPath(path);
    }

    @Override
    public String toString() {
        return path.toString();
    }
}
