package net.obnevex.ntexup.engine.renderer.screen;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.nio.file.Path;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import net.obnevex.ntexup.api.engine.NTxCompiledDocument;
import net.obnevex.ntexup.engine.NTxEngine;
import net.obnevex.ntexup.engine.renderer.screen.navigation.NTxSlideTitleIndex;
import net.obnevex.ntexup.engine.renderer.screen.navigation.SlideGotoDialog;

/**
 * The presenter: paints the current page through the engine and moves between pages with the keys.
 * Right, Down, Page Down, Space: next; Left, Up, Page Up: previous; Home, End; Ctrl+G: go to slide;
 * F11: full screen; F5: reload the document from its files.
 */
public class DocumentView extends JComponent {

    /** About 30 repaints a second while the page on screen animates. */
    private static final int FRAME_MS = 33;

    private final JFrame frame;
    private final NTxEngine engine;
    private final Path path;
    private final Timer animationTimer = new Timer(FRAME_MS, e -> repaint());
    private NTxCompiledDocument document;
    private NTxSlideTitleIndex titleIndex;
    private SlideGotoDialog gotoDialog;
    private int pageIndex;
    private long pageShownNanos;

    public DocumentView(JFrame frame, NTxEngine engine, Path path, NTxCompiledDocument document) {
        this.frame = frame;
        this.engine = engine;
        this.path = path;
        setFocusable(true);
        for (int key : new int[]{KeyEvent.VK_RIGHT, KeyEvent.VK_DOWN, KeyEvent.VK_PAGE_DOWN, KeyEvent.VK_SPACE}) {
            bind(key, 0, () -> showPage(pageIndex + 1));
        }
        for (int key : new int[]{KeyEvent.VK_LEFT, KeyEvent.VK_UP, KeyEvent.VK_PAGE_UP}) {
            bind(key, 0, () -> showPage(pageIndex - 1));
        }
        bind(KeyEvent.VK_HOME, 0, () -> showPage(0));
        bind(KeyEvent.VK_END, 0, () -> showPage(this.document.pages().size() - 1));
        bind(KeyEvent.VK_G, InputEvent.CTRL_DOWN_MASK, this::openGotoDialog);
        bind(KeyEvent.VK_F11, 0, this::toggleFullScreen);
        bind(KeyEvent.VK_F5, 0, this::reload);
        load(document);
    }

    /** Opens the presenter window (1280 x 720, titled with the document's name) on the document. */
    public static DocumentView open(NTxEngine engine, Path path, NTxCompiledDocument document) {
        JFrame frame = new JFrame(String.valueOf(path.toAbsolutePath().normalize().getFileName()));
        DocumentView view = new DocumentView(frame, engine, path, document);
        frame.setContentPane(view);
        frame.setSize(1280, 720);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        return view;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    /** Shows the page, clamped to the document, from the start of its clock. */
    public void showPage(int index) {
        pageIndex = Math.max(0, Math.min(document.pages().size() - 1, index));
        pageShownNanos = System.nanoTime();
        repaint();
    }

    /** The title index of the document, or null while it is being built. */
    public NTxSlideTitleIndex slideTitleIndex() {
        return titleIndex;
    }

    public boolean isFullScreen() {
        return device().getFullScreenWindow() == frame;
    }

    public void onGotoDialogClosed() {
        frame.toFront();
        requestFocus();
    }

    @Override
    protected void paintComponent(Graphics g) {
        boolean animate = engine.render(document.pages().get(pageIndex), (Graphics2D) g, getWidth(), getHeight(),
                false, true, (System.nanoTime() - pageShownNanos) / 1e9);
        if (animate) {
            animationTimer.start();
        } else {
            animationTimer.stop();
        }
    }

    private void bind(int key, int modifiers, Runnable action) {
        KeyStroke stroke = KeyStroke.getKeyStroke(key, modifiers);
        getInputMap(WHEN_IN_FOCUSED_WINDOW).put(stroke, stroke);
        getActionMap().put(stroke, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                action.run();
            }
        });
    }

    private void openGotoDialog() {
        if (gotoDialog == null) {
            gotoDialog = new SlideGotoDialog(frame, this);
        }
        gotoDialog.open();
    }

    private GraphicsDevice device() {
        return frame.getGraphicsConfiguration().getDevice();
    }

    private void toggleFullScreen() {
        device().setFullScreenWindow(isFullScreen() ? null : frame);
    }

    /** Reads the document again; on an error the message is printed and the old document stays. */
    private void reload() {
        try {
            NTxCompiledDocument reloaded = engine.read(path);
            if (gotoDialog != null) {
                gotoDialog.onDocumentReloaded();
            }
            load(reloaded);
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
        }
    }

    /** Shows the document and builds its title index off the event thread. */
    private void load(NTxCompiledDocument loaded) {
        document = loaded;
        titleIndex = null;
        showPage(pageIndex);
        new Thread(() -> {
            NTxSlideTitleIndex index = NTxSlideTitleIndex.build(loaded);
            SwingUtilities.invokeLater(() -> {
                if (document == loaded) {
                    titleIndex = index;
                    if (gotoDialog != null) {
                        gotoDialog.onIndexReady();
                    }
                }
            });
        }, "slide-title-index").start();
    }
}
