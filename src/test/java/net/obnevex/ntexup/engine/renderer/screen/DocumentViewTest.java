/*
 * Opens a DocumentView on a three-page deck and drives it with synthetic key presses. Right and
 * End move forward and stop at the last page, F5 rereads the file from disk, and Home returns to
 * the first page. Creating the view, dispatching keys and disposing of the window all run on the
 * Swing event thread through invokeAndWait. The finally block disposes of the window even when an
 * assertion fails.
 */
package net.obnevex.ntexup.engine.renderer.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.obnevex.ntexup.engine.NTxEngine;

public class DocumentViewTest {

    @TempDir
    Path dir;

    @Test
    void keysMoveBetweenPagesAndF5Reloads() throws Exception {
        Path doc = Files.writeString(dir.resolve("deck.ntx"), "page\npage\npage\n");
        NTxEngine engine = new NTxEngine();
        // A one-element array lets the lambda running on the event thread hand the view back.
        DocumentView[] view = new DocumentView[1];
        SwingUtilities.invokeAndWait(() -> view[0] = DocumentView.open(engine, doc, engine.read(doc)));
        try {
            press(view[0], KeyEvent.VK_RIGHT);
            assertEquals(1, view[0].getPageIndex());
            press(view[0], KeyEvent.VK_END);
            assertEquals(2, view[0].getPageIndex());
            press(view[0], KeyEvent.VK_RIGHT);
            // Right on the last page keeps the index at 2.
            assertEquals(2, view[0].getPageIndex());

            // End reaching index 4 after F5 shows that the five-page text was reread.
            Files.writeString(doc, "page\npage\npage\npage\npage\n");
            press(view[0], KeyEvent.VK_F5);
            press(view[0], KeyEvent.VK_END);
            assertEquals(4, view[0].getPageIndex());
            press(view[0], KeyEvent.VK_HOME);
            assertEquals(0, view[0].getPageIndex());
        } finally {
            SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(view[0]).dispose());
        }
    }

    /** Presses a key as the user would, through the window's key bindings. */
    public static void press(DocumentView view, int key) throws Exception {
        // Ctrl is added only for G, the go-to shortcut; every other key is sent without a
        // modifier. Because invokeAndWait blocks, the key has been handled by the time press
        // returns.
        SwingUtilities.invokeAndWait(() -> view.dispatchEvent(new KeyEvent(view, KeyEvent.KEY_PRESSED,
                System.currentTimeMillis(), key == KeyEvent.VK_G ? KeyEvent.CTRL_DOWN_MASK : 0, key,
                KeyEvent.CHAR_UNDEFINED)));
    }
}
