/*
 * Runs the Ctrl+G go-to dialog against a live DocumentView over a three-slide deck. Typing a title
 * fragment and pressing Enter jumps to that slide and hides the dialog. A number past the last
 * slide leaves the page unchanged and the dialog open until Escape. Keys reach the view through
 * the shared press helper and reach the dialog's text field as events dispatched on the event
 * thread, so each step is handled before the next assertion.
 */
package net.obnevex.ntexup.engine.renderer.screen.navigation;

import static net.obnevex.ntexup.engine.renderer.screen.DocumentViewTest.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.obnevex.ntexup.engine.NTxEngine;
import net.obnevex.ntexup.engine.renderer.screen.DocumentView;

class SlideGotoDialogTest {

    @TempDir
    Path dir;

    @Test
    void ctrlGFindsASlideByTitleAndJumpsNowhereForANumberPastTheEnd() throws Exception {
        Path doc = Files.writeString(dir.resolve("deck.ntx"),
                "page(title=\"Intro\")\npage(title=\"Réseau linéaire\")\npage(title=\"Yagi\")\n");
        NTxEngine engine = new NTxEngine();
        DocumentView[] view = new DocumentView[1];
        SwingUtilities.invokeAndWait(() -> view[0] = DocumentView.open(engine, doc, engine.read(doc)));
        try {
            // The title index may still be null when open returns, so the test polls until it
            // exists before pressing Ctrl+G.
            while (view[0].slideTitleIndex() == null) {
                Thread.sleep(10);
            }
            press(view[0], KeyEvent.VK_G);
            // The test has no other handle on the dialog, so it searches all windows for a visible
            // SlideGotoDialog.
            SlideGotoDialog dialog = (SlideGotoDialog) Arrays.stream(Window.getWindows())
                    .filter(w -> w instanceof SlideGotoDialog && w.isVisible()).findFirst().orElseThrow();
            JTextField input = field(dialog);
            // The unaccented lowercase "reseau" is expected to match "Réseau linéaire", which is
            // page index 1.
            type(input, "reseau");
            key(input, KeyEvent.VK_ENTER);
            assertEquals(1, view[0].getPageIndex());
            assertFalse(dialog.isVisible());

            press(view[0], KeyEvent.VK_G);
            // The same field object is typed into again after the second Ctrl+G; 9 is past the
            // three slides.
            type(input, "9");
            key(input, KeyEvent.VK_ENTER);
            assertEquals(1, view[0].getPageIndex());
            assertTrue(dialog.isVisible());
            key(input, KeyEvent.VK_ESCAPE);
            assertFalse(dialog.isVisible());
        } finally {
            SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(view[0]).dispose());
        }
    }

    /**
     * Depth-first search of the component tree; it returns the first JTextField found, or null if
     * there is none.
     */
    private static JTextField field(Container c) {
        for (Component child : c.getComponents()) {
            JTextField f = child instanceof JTextField t ? t : child instanceof Container k ? field(k) : null;
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    /**
     * Text components insert characters from KEY_TYPED events, so each character is sent as one
     * such event carrying that character.
     */
    private static void type(JTextField input, String text) throws Exception {
        for (char ch : text.toCharArray()) {
            SwingUtilities.invokeAndWait(() -> input.dispatchEvent(new KeyEvent(input, KeyEvent.KEY_TYPED,
                    System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, ch)));
        }
    }

    /**
     * Enter and Escape are sent as KEY_PRESSED with no character, which is the event that key
     * bindings act on.
     */
    private static void key(JTextField input, int key) throws Exception {
        SwingUtilities.invokeAndWait(() -> input.dispatchEvent(new KeyEvent(input, KeyEvent.KEY_PRESSED,
                System.currentTimeMillis(), 0, key, KeyEvent.CHAR_UNDEFINED)));
    }
}
