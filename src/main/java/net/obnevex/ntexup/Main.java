/*
 * Starts the program from its arguments: `run` checks them, reads the document through the engine,
 * then either writes every page as a PNG file or opens the presenter window on the Swing event
 * thread. `main` turns the code from `run` into the process exit status. It skips the exit for -1,
 * so the window keeps the process alive.
 */
package net.obnevex.ntexup;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import net.obnevex.ntexup.api.engine.NTxCompiledDocument;
import net.obnevex.ntexup.api.engine.NTxCompiledPage;
import net.obnevex.ntexup.engine.NTxEngine;
import net.obnevex.ntexup.engine.renderer.screen.DocumentView;

/**
 * The start: {@code DOC} opens the presenter window, {@code DOC --print OUT} writes every page to
 * {@code OUT/page-N.png}.
 */
public final class Main {

    private static final String USAGE = "usage: java -jar slides.jar DOC [--print OUT]";
    private static final int PRINT_WIDTH = 1280;
    private static final int PRINT_HEIGHT = 720;

    private Main() {
    }

    public static void main(String[] args) {
        int code = run(args);
        // The presenter keeps running in its window.
        if (code >= 0) {
            System.exit(code);
        }
    }

    /** The exit code: 0 printed, 1 an error, 2 usage; -1 when the presenter window is open. */
    static int run(String[] args) {
        // Print mode needs exactly three arguments with --print second: "a.ntx --print out"
        // prints, while "a.ntx out" has two arguments and gets the usage message with code 2.
        boolean print = args.length == 3 && args[1].equals("--print");
        if (args.length != 1 && !print) {
            System.err.println(USAGE);
            return 2;
        }
        NTxEngine engine = new NTxEngine();
        Path doc = Path.of(args[0]);
        try {
            NTxCompiledDocument document = engine.read(doc);
            if (print) {
                print(engine, document, Path.of(args[2]));
                return 0;
            }
            // invokeLater returns at once, so the window is built on the event thread after `run`
            // has returned -1.
            SwingUtilities.invokeLater(() -> DocumentView.open(engine, doc, document));
            return -1;
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
        } catch (IOException e) {
            // Only print declares IOException, so this branch runs only in print mode, where
            // args[2] exists.
            System.err.println(args[2] + ": cannot write (" + e.getClass().getSimpleName() + ")");
        }
        return 1;
    }

    private static void print(NTxEngine engine, NTxCompiledDocument document, Path out) throws IOException {
        // The folder may already exist; the page files in it are overwritten.
        Files.createDirectories(out);
        for (NTxCompiledPage page : document.pages()) {
            BufferedImage image = new BufferedImage(PRINT_WIDTH, PRINT_HEIGHT, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            // Drawn as print, not showing, at clock 0; the animation-frame result is ignored for
            // still images.
            engine.render(page, g, PRINT_WIDTH, PRINT_HEIGHT, true, false, 0);
            g.dispose();
            // Page indexes are zero-based, so the first page becomes page-1.png.
            Path file = out.resolve("page-" + (page.index() + 1) + ".png");
            ImageIO.write(image, "png", file.toFile());
            System.out.println(file);
        }
    }
}
