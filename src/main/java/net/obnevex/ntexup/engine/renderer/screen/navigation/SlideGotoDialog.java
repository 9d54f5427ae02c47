package net.obnevex.ntexup.engine.renderer.screen.navigation;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collections;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.obnevex.ntexup.engine.renderer.screen.DocumentView;

/**
 * Lightweight "go to slide" dialog.
 * <p>
 * A small undecorated card anchored near the top of the presenter window:
 * a single text input and a scrollable list of slides (number + title, with
 * the current slide highlighted).
 * <p>
 * Behaviour:
 * <ul>
 *   <li>no query -> all slides, current slide preselected, full list scrollable</li>
 *   <li>numeric query -> number exact/prefix matches first, title contains after</li>
 *   <li>textual query -> normalized title contains</li>
 *   <li>Up/Down move the selection, PageUp/PageDown scroll the list, Enter
 *       jumps to the selected slide, Escape closes</li>
 *   <li>out-of-range number -> a subtle invalid marker on the field
 *       (nothing is jumped automatically)</li>
 * </ul>
 * Navigation goes through {@code documentView.showPage(int)}.
 */
public class SlideGotoDialog extends JDialog {

    // --- look -------------------------------------------------------------

    private static final int VISIBLE_ROWS = 12;
    /**
     * One row height drives the fixed cell height, the scroll unit, the PageUp/PageDown step and
     * the dialog height in layoutDialog. Change it in one place only.
     */
    private static final int CELL_H = 30;
    /**
     * Window deactivation within this many milliseconds of {@code shownAt}
     * is ignored.
     */
    private static final long DEACTIVATION_GUARD_MS = 300;

    /**
     * Alpha 235 lets the presenter show faintly through. This only works because the window
     * background is fully transparent.
     */
    private static final Color GLASS_BG = new Color(15, 23, 42, 235);
    private static final Color GLASS_BORDER = new Color(255, 255, 255, 38);
    private static final Color TEXT_FG = Color.WHITE;
    private static final Color PLACEHOLDER_FG = new Color(148, 163, 184);
    private static final Color ICON_FG = Color.WHITE;
    static final Color SELECTION_BG = new Color(124, 58, 237, 140);
    private static final Color INVALID_FG = new Color(248, 113, 113);       // softer red
    private static final Color EMPTY_FG = new Color(148, 163, 184);

    // --- wiring -----------------------------------------------------------

    private final DocumentView documentView;
    private final GotoInput input = new GotoInput();

    /** Filtered rows currently shown in the list. */
    private final DefaultListModel<NTxSlideTitleIndex.Entry> listModel = new DefaultListModel<>();
    private final JList<NTxSlideTitleIndex.Entry> slideList = new JList<>(listModel);
    private final SlideGotoListRenderer renderer = new SlideGotoListRenderer();
    private final JScrollPane scrollPane;

    private final JLabel emptyLabel = new JLabel("Indexing slides…", SwingConstants.CENTER);

    private final CardLayout resultsCard = new CardLayout();
    private final JPanel resultsPanel;
    private final JPanel northPanel;

    /** Time the dialog was last shown; used to ignore an early deactivation. */
    private long shownAt;
    private boolean closing;

    public SlideGotoDialog(JFrame owner, DocumentView documentView) {
        super(owner, false);
        this.documentView = documentView;

        setUndecorated(true);
        // A translucent window background requires an undecorated window, so setUndecorated must
        // come first. The zero-alpha colour lets the rounded corners of the glass panel show the
        // desktop behind.
        setBackground(new Color(0, 0, 0, 0));

        // ---- content card (rounded translucent background painted manually)
        JPanel glass = new JPanel(new BorderLayout(0, 0)) {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(GLASS_BG);
                // Fill first, then the border. The border uses width-1/height-1 so its stroke
                // stays inside the component. super.paintComponent runs last and does not paint
                // over this, because the panel is non-opaque.
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), 16, 16);
                g2.setColor(GLASS_BORDER);
                g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 16, 16);
                g2.dispose();
                super.paintComponent(g);
            }
        };
        glass.setOpaque(false);
        // Left and right insets of 14 add up to the 28 subtracted from the width in layoutDialog.
        glass.setBorder(new EmptyBorder(12, 14, 12, 14));
        setContentPane(glass);

        // ---- top row: icon + input ----------------------------------------
        JPanel inputRow = new JPanel(new BorderLayout(8, 0));
        inputRow.setOpaque(false);

        JLabel icon = new JLabel("☰");
        icon.setForeground(ICON_FG);
        icon.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 14));
        inputRow.add(icon, BorderLayout.WEST);

        input.setOpaque(false);
        input.setForeground(TEXT_FG);
        input.setCaretColor(TEXT_FG);
        input.setSelectionColor(SELECTION_BG);
        input.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 15));
        input.setBorder(new EmptyBorder(4, 2, 4, 2));
        inputRow.add(input, BorderLayout.CENTER);

        // north holds the input row
        northPanel = new JPanel();
        northPanel.setOpaque(false);
        northPanel.setLayout(new BoxLayout(northPanel, BoxLayout.Y_AXIS));
        inputRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        northPanel.add(inputRow);

        // ---- list ----------------------------------------------------------
        slideList.setCellRenderer(renderer);
        // The list never takes focus, so all keys reach the input field. Its key listener drives
        // list navigation instead.
        slideList.setFocusable(false);
        slideList.setOpaque(false);
        slideList.setBackground(new Color(0, 0, 0, 0));
        slideList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        slideList.setFixedCellHeight(CELL_H);
        slideList.setBorder(null);
        slideList.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 13));

        scrollPane = new JScrollPane(slideList);
        scrollPane.setBorder(null);
        scrollPane.setOpaque(false);
        scrollPane.getViewport().setOpaque(false);
        scrollPane.getVerticalScrollBar().setUnitIncrement(CELL_H);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        emptyLabel.setForeground(EMPTY_FG);
        emptyLabel.setFont(new Font(Font.SANS_SERIF, Font.ITALIC, 12));
        emptyLabel.setOpaque(false);

        // centre switches between the slide list and the empty-state label
        resultsPanel = new JPanel(resultsCard);
        resultsPanel.setOpaque(false);
        resultsPanel.add(scrollPane, "list");
        resultsPanel.add(emptyLabel, "empty");

        glass.add(northPanel, BorderLayout.NORTH);
        glass.add(resultsPanel, BorderLayout.CENTER);

        // ---- interactions --------------------------------------------------
        // drag the card to reposition it
        final Point[] dragOffset = new Point[1];
        MouseAdapter windowDrag = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                dragOffset[0] = e.getPoint();
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                // A drag with no recorded press (pressed elsewhere, or after a release) only
                // records the anchor. This avoids a jump on the first event.
                if (dragOffset[0] == null) {
                    dragOffset[0] = e.getPoint();
                    return;
                }
                Point p = getLocationOnScreen();
                // Moves the window by the mouse delta from the press point. Both points are in the
                // same source component's coordinates, so this works for glass and northPanel
                // alike.
                setLocation(p.x + e.getX() - dragOffset[0].x, p.y + e.getY() - dragOffset[0].y);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                dragOffset[0] = null;
            }
        };
        glass.addMouseListener(windowDrag);
        glass.addMouseMotionListener(windowDrag);

        // the input row area drags the window too
        northPanel.addMouseListener(windowDrag);
        northPanel.addMouseMotionListener(windowDrag);

        slideList.addMouseMotionListener(new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                // locationToIndex returns the nearest row, and -1 only for an empty list.
                renderer.setHoverIndex(slideList.locationToIndex(e.getPoint()));
            }
        });
        slideList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseExited(MouseEvent e) {
                renderer.setHoverIndex(-1);
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                if (!SwingUtilities.isLeftMouseButton(e)) {
                    return;
                }
                int idx = slideList.locationToIndex(e.getPoint());
                // -1 only when the list is empty. A click below the last row maps to the last row.
                if (idx < 0) {
                    return;
                }
                slideList.setSelectedIndex(idx);
                if (e.getClickCount() >= 2) {
                    // A double-click jumps. A single click just selects and hands focus back to
                    // the input.
                    jumpToSelected();
                } else {
                    // keep keyboard focus in the input after a stray click
                    input.requestFocusInWindow();
                }
            }
        });

        // Navigation keys are consumed so the text field does not also act on them.
        input.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                switch (e.getKeyCode()) {
                    case KeyEvent.VK_ENTER:
                        jumpToSelected();
                        e.consume();
                        break;
                    case KeyEvent.VK_ESCAPE:
                        closeDialog();
                        e.consume();
                        break;
                    case KeyEvent.VK_DOWN:
                        moveSelection(1);
                        e.consume();
                        break;
                    case KeyEvent.VK_UP:
                        moveSelection(-1);
                        e.consume();
                        break;
                    case KeyEvent.VK_PAGE_DOWN:
                        scrollList(1);
                        e.consume();
                        break;
                    case KeyEvent.VK_PAGE_UP:
                        scrollList(-1);
                        e.consume();
                        break;
                    default:
                        break;
                }
            }
        });

        // Every edit re-filters, including the setText("") in open().
        input.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                refresh();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                refresh();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                refresh();
            }
        });

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                closeDialog();
            }

            @Override
            public void windowDeactivated(WindowEvent e) {
                // The closing flag stops re-entry when setVisible(false) inside closeDialog itself
                // fires a deactivation.
                if (closing || !isVisible()) {
                    return;
                }
                // ignore a deactivation right after the dialog was shown
                if (System.currentTimeMillis() - shownAt < DEACTIVATION_GUARD_MS) {
                    return;
                }
                closeDialog();
            }
        });
    }

    // --- public lifecycle --------------------------------------------------

    /**
     * Opens the dialog, anchored to the owner's top area. Safe to call while
     * the index is not yet available: the dialog opens with an
     * "Indexing…" state and {@link #onIndexReady()} fills it in later.
     */
    public void open() {
        // Set before refresh so the current-slide highlight and preselection use the latest page.
        renderer.setCurrentPageIndex(documentView.getPageIndex());
        if (!isShowing()) {
            // Stamped before setVisible so the deactivation guard also covers events fired while
            // showing. Laying out before showing means the first paint already has its final size.
            shownAt = System.currentTimeMillis();
            input.setText("");
            refresh();
            layoutDialog();
            setVisible(true);
        } else {
            // Already open: the query is kept and only the results are refreshed.
            refresh();
        }
        // Deferred so the focus request runs after the window is shown. selectAll means typing
        // replaces a query kept from earlier.
        SwingUtilities.invokeLater(() -> {
            input.requestFocusInWindow();
            input.selectAll();
        });
    }

    /** Refreshes the list, when open, once the index is available. */
    public void onIndexReady() {
        // While hidden, nothing is done. open() refreshes anyway.
        if (isShowing()) {
            renderer.setCurrentPageIndex(documentView.getPageIndex());
            refresh();
        }
    }

    /**
     * Called after a document (re)load. Clears any stale rows so the list
     * cannot point at slides that no longer exist and shows the indexing
     * state, re-laying out the dialog when it is open.
     */
    public void onDocumentReloaded() {
        // Hover is reset along with the rows because it is a row position that would otherwise
        // point at a removed entry.
        listModel.clear();
        renderer.setHoverIndex(-1);
        updateEmptyState("Indexing slides…");
        resultsCard.show(resultsPanel, "empty");
        if (isShowing()) {
            layoutDialog();
        }
    }

    /** Closes the dialog and notifies the view. */
    public void closeDialog() {
        // Re-entrant calls are ignored. The flag is reset in finally so that a later open/close
        // cycle works even if the view callback throws.
        if (closing) {
            return;
        }
        closing = true;
        try {
            setVisible(false);
            documentView.onGotoDialogClosed();
        } finally {
            closing = false;
        }
    }

    // --- state / filtering -------------------------------------------------

    /** Recomputes the result list for the current query. */
    private void refresh() {
        // The query is trimmed, so whitespace-only input behaves like no query.
        String query = input.getText().trim();
        renderer.setQuery(query);
        NTxSlideTitleIndex idx = documentView.slideTitleIndex();

        List<NTxSlideTitleIndex.Entry> results;
        boolean outOfRange = false;
        boolean preselectCurrent = false;

        // With no index yet, the section flag keeps its previous value and the list is shown
        // empty.
        if (idx == null) {
            results = Collections.emptyList();
            updateEmptyState("Indexing slides…");
        } else {
            renderer.setShowSection(idx.isGrouped());
            if (query.isEmpty()) {
                // no query: show all slides with the current slide preselected
                results = idx.entries();
                preselectCurrent = true;
            } else {
                SlideGotoFilter.Result filtered = SlideGotoFilter.filter(idx.entries(), query);
                results = filtered.entries;
                outOfRange = filtered.outOfRange;
            }
            // "No slide number" is only shown when a numeric query matched nothing at all.
            // Otherwise the generic message is used.
            updateEmptyState(results.isEmpty()
                    ? (outOfRange ? "No slide number " + query : "No matching slides")
                    : "");
        }

        input.setInvalid(outOfRange);

        // update list model
        listModel.clear();
        for (NTxSlideTitleIndex.Entry e : results) {
            listModel.addElement(e);
        }
        renderer.setHoverIndex(-1);

        if (!results.isEmpty()) {
            resultsCard.show(resultsPanel, "list");
            if (preselectCurrent) {
                selectCurrentSlide();
            } else {
                // With a query, the top-ranked row is preselected, so Enter jumps to the best
                // match.
                slideList.setSelectedIndex(0);
            }
            scrollSelectedIntoView();
        } else {
            slideList.clearSelection();
            resultsCard.show(resultsPanel, "empty");
        }

        // Height depends on the row count, so the dialog is re-laid out after every refresh; while
        // it is open, its location is kept.
        layoutDialog();
    }

    private void updateEmptyState(String message) {
        emptyLabel.setText(message);
    }

    /** Selects the row matching the view's current page (no query case). */
    private void selectCurrentSlide() {
        int cur = documentView.getPageIndex();
        int row = -1;
        for (int i = 0; i < listModel.size(); i++) {
            if (listModel.get(i).pageIndex == cur) {
                row = i;
                break;
            }
        }
        // If the current page is not in the list, the first row is selected.
        slideList.setSelectedIndex(row >= 0 ? row : 0);
    }

    // --- selection / scrolling --------------------------------------------

    private void moveSelection(int delta) {
        int size = listModel.size();
        if (size == 0) {
            return;
        }
        int idx = slideList.getSelectedIndex();
        // With no selection, either key selects the first row. Otherwise the move is clamped
        // without wrapping, e.g. size 5, row 4, Down stays at 4.
        int next = idx < 0 ? 0 : Math.min(size - 1, Math.max(0, idx + delta));
        slideList.setSelectedIndex(next);
        scrollSelectedIntoView();
    }

    private void scrollSelectedIntoView() {
        int idx = slideList.getSelectedIndex();
        if (idx >= 0) {
            slideList.ensureIndexIsVisible(idx);
        }
    }

    private void scrollList(int direction) {
        JScrollBar sb = scrollPane.getVerticalScrollBar();
        // One page is the viewport height minus one row, so one row stays visible across the jump,
        // and it is never less than one row. E.g. 12 rows of 30 gives 360 - 30 = 330 pixels.
        int page = Math.max(scrollPane.getViewport().getHeight() - CELL_H, CELL_H);
        int next = sb.getValue() + direction * page;
        sb.setValue(Math.max(sb.getMinimum(), Math.min(sb.getMaximum(), next)));
    }

    private void jumpToSelected() {
        NTxSlideTitleIndex.Entry e = slideList.getSelectedValue();
        // Falls back to the first row when nothing is selected.
        if (e == null && listModel.size() > 0) {
            e = listModel.get(0);
        }
        if (e == null) {
            // nothing matches: do NOT jump, do NOT close
            return;
        }
        // The page is shown before closing, so the view's close callback sees the new page.
        documentView.showPage(e.pageIndex);
        closeDialog();
    }

    // --- layout ------------------------------------------------------------

    private void layoutDialog() {
        Window owner = getOwner();
        int ownerW = owner != null ? owner.getWidth() : 1200;
        // Width is the owner width minus 120, clamped to 360..560. E.g. owner 800 gives 560, owner
        // 400 gives 360, and no owner gives 560.
        int w = Math.min(560, Math.max(360, ownerW - 120));

        // size the north panel to the final width before reading its
        // preferred height, so the dialog height is computed from it
        northPanel.setSize(w - 28, northPanel.getHeight());
        int northH = northPanel.getPreferredSize().height;

        // At least one row, so the empty-state label has room. At most VISIBLE_ROWS rows, and the
        // rest scrolls.
        int rows = Math.min(Math.max(listModel.size(), 1), VISIBLE_ROWS);
        // E.g. northH 30 with 12 rows: 30 + 8 + 360 + 6 + 12 = 416.
        int h = northH + 8 + rows * CELL_H + 6 + 12;
        setSize(w, h);
        // While open, only the size follows the rows: the card stays where the user dragged it.
        if (isShowing()) {
            return;
        }

        int x;
        int y;
        if (owner != null) {
            Rectangle b = owner.getBounds();
            // Centred horizontally on the owner.
            x = b.x + (b.width - w) / 2;
            // anchored toward the top of the presenter window
            y = b.y + (documentView.isFullScreen() ? 40 : 70);
        } else {
            Dimension scr = Toolkit.getDefaultToolkit().getScreenSize();
            x = (scr.width - w) / 2;
            y = 60;
        }
        setLocation(x, y);
    }

    /**
     * The borderless input box: transparent against the dialog glass panel,
     * drawing its own "Go to slide" placeholder only while empty and a red
     * bottom accent while the query is an out-of-range number.
     */
    private final class GotoInput extends JTextField {
        private boolean invalid;

        void setInvalid(boolean invalid) {
            // Repaints only when the flag actually changes.
            if (this.invalid != invalid) {
                this.invalid = invalid;
                repaint();
            }
        }

        @Override
        protected void paintComponent(Graphics g) {
            // The placeholder and marker are painted after the text field's own painting, so they
            // end up on top of it.
            super.paintComponent(g);
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            if (getText().isEmpty()) {
                g2.setFont(getFont());
                g2.setColor(PLACEHOLDER_FG);
                FontMetrics fm = g2.getFontMetrics();
                // Vertically centres the text. E.g. height 30, ascent 14, descent 4 gives (30 + 14
                // - 4) / 2 = 20.
                int baseline = (getHeight() + fm.getAscent() - fm.getDescent()) / 2;
                g2.drawString("Go to slide (number or title)…", 1, baseline);
            }
            if (invalid) {
                g2.setColor(INVALID_FG);
                // A 2-pixel bar along the bottom edge.
                g2.fillRect(0, getHeight() - 2, getWidth(), 2);
            }
            g2.dispose();
        }
    }
}
