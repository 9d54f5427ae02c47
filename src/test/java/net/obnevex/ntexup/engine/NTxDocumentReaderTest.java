/*
 * Drives NTxEngine.read over small .ntx files written into a temporary directory, checking the
 * compiled page and node tree on success and the exact error text on failure. The syntax exercised
 * includes // comment lines, blank lines, a page line that opens each slide, nodes with name=value
 * parameters, bare flags and an @animate prefix. A failure is expected as an
 * IllegalArgumentException whose message is the file path, a colon, the one-based line number and
 * a description.
 */
package net.obnevex.ntexup.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.obnevex.ntexup.api.document.node.NTxNode;
import net.obnevex.ntexup.api.engine.NTxCompiledDocument;

class NTxDocumentReaderTest {

    private final NTxEngine engine = new NTxEngine();

    @TempDir
    Path dir;

    @Test
    void readsPagesNodesValuesFlagsAndAnimateMarks() throws Exception {
        // Commas and parentheses inside quotes or brackets must not split parameters, so the title
        // and x-range values stay whole.
        Path doc = write("a.ntx", "// a comment\n\npage(title=\"Arrays, (linear)\")\n"
                + "@animate wave-field(x-range=[-2, 2], title=\"E(x, y)\", show-header, animate=false)\n"
                + "radiation-pattern(contour-color=red)\n");

        NTxCompiledDocument document = engine.read(doc);

        assertEquals(1, document.pages().size());
        NTxNode page = document.pages().get(0).compiledPage();
        assertEquals("Arrays, (linear)", page.getPropertyValue("title"));
        List<NTxNode> nodes = page.getChildren();
        assertEquals(2, nodes.size());
        NTxNode field = nodes.get(0);
        assertTrue(field.isAnimate());
        // Bracketed values are stored as their raw source text, with the brackets and the space
        // after the comma kept.
        assertEquals("[-2, 2]", field.getPropertyValue("x-range"));
        assertEquals("E(x, y)", field.getPropertyValue("title"));
        // A bare flag becomes Boolean.TRUE, while animate=false stays the string "false" and
        // leaves isAnimate true, because only the @animate prefix sets that mark.
        assertEquals(Boolean.TRUE, field.getPropertyValue("show-header"));
        assertEquals("false", field.getPropertyValue("animate"));
        assertFalse(nodes.get(1).isAnimate());
    }

    @Test
    void reportsEachErrorAtItsPathAndLine() throws Exception {
        String[][] cases = {
                {"page\nhorn-antenna(n=2)", ":2: unknown node type 'horn-antenna'"},
                {"page\n\nradiation-pattern(stearing=20)", ":3: 'stearing' is not a parameter of radiation-pattern"},
                {"page\nradiation-pattern(n)", ":2: 'n' is not a flag of radiation-pattern"},
                {"page\nwave-field(title=\"open)", ":2: unclosed quote"},
                {"page\nwave-field(x-range=[-2, 2)", ":2: unclosed bracket"},
                {"page\nwave-field(n=2", ":2: missing ')'"},
                {"dipole-current\npage", ":1: node 'dipole-current' before the first page"},
        };
        for (String[] c : cases) {
            // Every case writes to the same file name, so doc + c[1] always names the file just
            // read.
            Path doc = write("e.ntx", c[0]);
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> engine.read(doc));
            assertEquals(doc + c[1], e.getMessage());
        }
    }

    private Path write(String name, String text) throws Exception {
        return Files.writeString(dir.resolve(name), text);
    }
}
