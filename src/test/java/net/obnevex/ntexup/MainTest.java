package net.obnevex.ntexup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

    @TempDir
    Path dir;

    @Test
    void printWritesOnePngPerPageWithTheNodesDrawn() throws Exception {
        Path doc = Files.writeString(dir.resolve("deck.ntx"), "page(title=\"One\")\n"
                + "field-colorbar(bg=#FF0000)\n"
                + "page\n");
        Path out = dir.resolve("out");

        assertEquals(0, Main.run(new String[]{doc.toString(), "--print", out.toString()}));

        BufferedImage first = ImageIO.read(out.resolve("page-1.png").toFile());
        BufferedImage second = ImageIO.read(out.resolve("page-2.png").toFile());
        assertEquals(1280, first.getWidth());
        assertEquals(720, first.getHeight());
        assertEquals(0xFF0000, first.getRGB(2, 2) & 0xFFFFFF, "the colour bar's background");
        assertEquals(0xFFFFFF, second.getRGB(2, 2) & 0xFFFFFF, "an empty white page");
        assertEquals(2, Files.list(out).count());
    }

    @Test
    void errorsAndUsageGiveTheirExitCodes() throws Exception {
        Path doc = Files.writeString(dir.resolve("bad.ntx"), "page\nradiation-pattern(stearing=20)\n");
        PrintStream err = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setErr(new PrintStream(buffer, true));
        try {
            assertEquals(1, Main.run(new String[]{doc.toString()}));
            assertTrue(buffer.toString().startsWith(doc + ":2: "), buffer.toString());
            assertEquals(2, Main.run(new String[0]));
            assertEquals(2, Main.run(new String[]{doc.toString(), "--print"}));
            assertTrue(buffer.toString().contains("usage:"));
        } finally {
            System.setErr(err);
        }
    }
}
