/*
 * Renders each antenna node from a one-line document through NTxEngine onto a 1280 x 720 RGB
 * image, then inspects pixels. The checks cover theme backgrounds, colours set through parameters,
 * pixel counts inside rectangles and runs of colour along a row. Each test paints the element
 * under check pure red, green or blue, so near, which allows up to 40 per channel, can tell it
 * apart. draw records the value that render returns in animationFrame for later assertions. The
 * print flag passed to draw goes to render unchanged, followed by its inverse.
 */
package net.obnevex.ntexup.extension.antennas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.obnevex.ntexup.api.engine.NTxCompiledPage;
import net.obnevex.ntexup.engine.NTxEngine;

/**
 * Each node type drawn from a document line through the engine, on a 1280 x 720 page.
 */
class AntennaNodesTest {

    /**
     * These constants have no alpha byte, matching rgb, which masks the top byte off.
     */
    private static final int RED = 0xFF0000;
    private static final int GREEN = 0x00FF00;
    private static final int BLUE = 0x0000FF;
    private static final int DARK_PANEL = 0x0F121C;
    private static final int WHITE = 0xFFFFFF;

    private final NTxEngine engine = new NTxEngine();
    private boolean animationFrame;

    @TempDir
    Path dir;

    @Test
    void fieldColorbarFollowsThemeAndColours() throws Exception {
        // The corner pixel (2, 2) shows the background: the dark panel by default, white with
        // theme=light.
        assertEquals(DARK_PANEL, rgb(draw("field-colorbar", false), 2, 2));
        BufferedImage light = draw("field-colorbar(theme=light, high-color=#FF0000, orientation=horizontal)", false);
        assertEquals(WHITE, rgb(light, 2, 2));
        // More than 1000 red pixels shows that high-color reached the horizontal bar.
        assertTrue(count(light, RED, 0, 0, 1280, 720) > 1000);
    }

    @Test
    void fieldColorbarLabelsStayInsideSmallBands() throws Exception {
        // Six bars give 120 px bands, where the padding is at its 4 px minimum.
        String line = "\nfield-colorbar(orientation=%s, label-color=#FF0000)";
        // Horizontal: the min and max labels below the bar.
        assertTrue(count(draw(String.format(line, "horizontal").repeat(6), false), RED, 0, 0, 1280, 120) > 10);
        // Vertical: the max label above the bar, in the top half of the first band.
        assertTrue(count(draw(String.format(line, "vertical").repeat(6), false), RED, 0, 0, 1280, 60) > 5);
    }

    @Test
    void dipoleCurrentSwingsWithItsPhaseAndAnimates() throws Exception {
        String line = "dipole-current(show=\"current\", color=#00FF00, phase-print=90)";
        // On screen the phase is 0 and the current bulges right of the wire (x = 640); in print,
        // phase-print = 90 puts cos(wt) = 0 and the curve on the wire.
        assertTrue(count(draw(line, false), GREEN, 650, 0, 1280, 720) > 50);
        // A node without @animate reports no animation frame, even when drawn for the screen.
        assertFalse(animationFrame);
        // In print mode phase-print is 90, so nothing green is expected right of x = 650.
        assertEquals(0, count(draw(line, true), GREEN, 650, 0, 1280, 720));

        // Without phase-print, time 0 uses phase 0, which puts the current right of the wire.
        NTxCompiledPage animated = page("@animate dipole-current(show=\"current\", color=#00FF00)");
        assertTrue(count(draw(animated, false, 0), GREEN, 650, 0, 1280, 720) > 50);
        // The @animate prefix makes render report an animation frame.
        assertTrue(animationFrame);
        // A quarter of the 2000 ms period later, the current crosses zero.
        assertEquals(0, count(draw(animated, false, 0.5), GREEN, 650, 0, 1280, 720));
    }

    @Test
    void foldedDipoleDrawsItsWires() throws Exception {
        // Row 300 is expected to cross each wire once, so the red runs count the wires: two by
        // default, three with wires=3.
        assertEquals(2, runs(draw("folded-dipole(show=\"\", wire-color=#FF0000)", false), RED, 300));
        assertEquals(3, runs(draw("folded-dipole(wires=3, show=\"\", wire-color=#FF0000)", false), RED, 300));
    }

    @Test
    void loopAntennaIsALineFromTheSideAndARingFromTheTop() throws Exception {
        // Seen from the side by default, nothing red falls in the top 340 rows; view=top puts the
        // ring there.
        assertEquals(0, count(draw("loop-antenna(show=\"\", wire-color=#FF0000)", false), RED, 0, 0, 1280, 340));
        assertTrue(count(draw("loop-antenna(view=top, show=\"\", wire-color=#FF0000)", false), RED, 0, 0, 1280, 340)
                > 50);
    }

    @Test
    void yagiUdaDrawsReflectorDrivenAndDirectors() throws Exception {
        BufferedImage img = draw("yagi-uda(directors=2, show=\"\", reflector-color=#FF0000, driven-color=#00FF00,"
                + " director-color=#0000FF)", false);
        // Row 330 crosses each element once: one reflector, one driven element and one run per
        // director.
        assertEquals(1, runs(img, RED, 330));
        assertEquals(1, runs(img, GREEN, 330));
        assertEquals(2, runs(img, BLUE, 330));
    }

    @Test
    void arrayFactorFollowsThemeAndCurveColour() throws Exception {
        // Same theme checks as the colorbar, but rendered in print mode.
        assertEquals(DARK_PANEL, rgb(draw("array-factor", true), 2, 2));
        BufferedImage light = draw("array-factor(theme=light, curve-color=#FF0000)", true);
        assertEquals(WHITE, rgb(light, 2, 2));
        assertTrue(count(light, RED, 0, 0, 1280, 720) > 200);
    }

    @Test
    void arrayFactorHeaderGivesThePeakOfTheMapping() throws Exception {
        // 2γ = alpha + beta-d·cos ψ is 0 at ψ = arccos(-124 / 216) = 125.0°. The third header row
        // (baseline about y = 93, Monospaced 17 px from x = 24) ends with that value.
        BufferedImage img = draw("array-factor(alpha=124, beta-d=216, theme=light, header-text-color=#FF0000)", true);
        // right ends as the largest x of any red pixel in rows 78 to 97, around the third header
        // row.
        int right = 0;
        for (int y = 78; y < 98; y++) {
            for (int x = 0; x < 1280; x++) {
                right = near(rgb(img, x, y), RED) ? Math.max(right, x) : right;
            }
        }
        // The expected end is the left margin 24 plus the measured width of the header text. The 6
        // px tolerance absorbs small differences between measuring and drawing.
        FontMetrics fm = img.createGraphics().getFontMetrics(new Font(Font.MONOSPACED, Font.PLAIN, 17));
        int end = 24 + fm.stringWidth("• Centre: α = 124° │ Rayon: βd = 216° │ Pic arccos(−α/βd) = 125.0°");
        assertTrue(Math.abs(end - right) < 6, right + " px, expected about " + end);
    }

    @Test
    void radiationPatternPointsItsSteeringSpoke() throws Exception {
        // Steering 40 must keep red out of everything left of x = 620; steering -40 must keep it
        // out of everything right of x = 660.
        BufferedImage right = draw("radiation-pattern(steering=40, steering-color=#FF0000)", false);
        assertTrue(count(right, RED, 660, 0, 1280, 720) > 50);
        assertEquals(0, count(right, RED, 0, 0, 620, 720));
        BufferedImage left = draw("radiation-pattern(steering=-40, steering-color=#FF0000)", false);
        assertEquals(0, count(left, RED, 660, 0, 1280, 720));
    }

    @Test
    void waveFieldPaintsIntensityInItsPowerColours() throws Exception {
        String line = "wave-field(mode=%s, power-low=#FF0000, power-high=#FF0000)";
        // With both power colours red, intensity mode must paint over 400,000 of the 921,600
        // pixels red, while instant mode stays under 1000.
        assertTrue(count(draw(String.format(line, "intensity"), true), RED, 0, 0, 1280, 720) > 400_000);
        assertTrue(count(draw(String.format(line, "instant"), true), RED, 0, 0, 1280, 720) < 1000);
    }

    private NTxCompiledPage page(String line) throws Exception {
        // Each call overwrites node.ntx with a page line followed by the node line, then returns
        // that first page.
        return engine.read(Files.writeString(dir.resolve("node.ntx"), "page\n" + line + "\n")).pages().get(0);
    }

    private BufferedImage draw(String line, boolean print) throws Exception {
        return draw(page(line), print, 0);
    }

    /**
     * seconds is the animation time passed to render; the graphics context is disposed before the
     * image is returned.
     */
    private BufferedImage draw(NTxCompiledPage page, boolean print, double seconds) {
        BufferedImage img = new BufferedImage(1280, 720, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        animationFrame = engine.render(page, g, 1280, 720, print, !print, seconds);
        g.dispose();
        return img;
    }

    private static int rgb(BufferedImage img, int x, int y) {
        return img.getRGB(x, y) & 0xFFFFFF;
    }

    private static boolean near(int a, int b) {
        // The shifts 0, 8 and 16 pick the blue, green and red bytes; any channel differing by more
        // than 40 fails.
        for (int shift = 0; shift <= 16; shift += 8) {
            if (Math.abs((a >> shift & 0xFF) - (b >> shift & 0xFF)) > 40) {
                return false;
            }
        }
        return true;
    }

    /** Pixels of about the colour in [x0, x1) x [y0, y1). */
    private static int count(BufferedImage img, int color, int x0, int y0, int x1, int y1) {
        // The bounds are half-open, so x1 and y1 themselves are not counted.
        int n = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                n += near(rgb(img, x, y), color) ? 1 : 0;
            }
        }
        return n;
    }

    /** Runs of about the colour along row y. */
    private static int runs(BufferedImage img, int color, int y) {
        // A run starts wherever a matching pixel follows a non-matching one or the row start; for
        // example, match, match, miss, match gives 2.
        int n = 0;
        boolean in = false;
        for (int x = 0; x < img.getWidth(); x++) {
            boolean now = near(rgb(img, x, y), color);
            n += now && !in ? 1 : 0;
            in = now;
        }
        return n;
    }
}
