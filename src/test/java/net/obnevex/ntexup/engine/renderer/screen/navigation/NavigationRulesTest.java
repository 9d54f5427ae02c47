/*
 * Checks the slide navigation rules without opening a window. SlideGotoFilter ranks title index
 * entries against a typed query, NTxSlideTitleIndex builds one entry per page from a compiled file
 * or folder, and SlideTitleResolver picks titles and section names. Entries carry a one-based
 * userIndex, a title and a section, and their toString is the number, a space and the title.
 */
package net.obnevex.ntexup.engine.renderer.screen.navigation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.obnevex.ntexup.engine.NTxEngine;

class NavigationRulesTest {

    @TempDir
    Path dir;

    @Test
    void filterRanksExactNumberThenPrefixThenTitleAndFlagsOutOfRange() {
        List<NTxSlideTitleIndex.Entry> all = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            // Entry i gets userIndex i + 1, so "Chapter 1" is slide 3 and "Réseau de 1999" is
            // slide 4.
            all.add(new NTxSlideTitleIndex.Entry(i, i == 2 ? "Chapter 1" : i == 3 ? "Réseau de 1999" : "Slide", null));
        }
        SlideGotoFilter.Result one = SlideGotoFilter.filter(all, "1");
        // For the query "1", the exact number 1 comes first, then the numbers that start with 1 in
        // order (10, 11, 12), then the titles containing 1 (slides 3 and 4).
        assertEquals(List.of(1, 10, 11, 12, 3, 4), numbers(one));
        assertFalse(one.outOfRange);
        SlideGotoFilter.Result past = SlideGotoFilter.filter(all, "99");
        // No slide number matches 99, so only the title containing 99 remains, and outOfRange is
        // set.
        assertEquals(List.of(4), numbers(past));
        assertTrue(past.outOfRange);
        // Title matching is expected to ignore case, accents and surrounding spaces.
        assertEquals(List.of(4), numbers(SlideGotoFilter.filter(all, "  RESEAU  ")));
        // A blank query keeps all 12 entries.
        assertEquals(12, SlideGotoFilter.filter(all, " ").entries.size());
    }

    @Test
    void indexOfATwoFileDocument() throws Exception {
        Path deck = Files.createDirectory(dir.resolve("deck"));
        // The first page's title is trimmed. The second page has no title of its own and takes
        // "Colours" from a node. The page in the second file has no titles at all.
        Files.writeString(deck.resolve("01-intro.ntx"),
                "page(title=\" Welcome \")\npage\nfield-colorbar\nfield-colorbar(title=\"Colours\")\n");
        Files.writeString(deck.resolve("02_arrays.ntx"), "page\nradiation-pattern\n");

        NTxSlideTitleIndex index = NTxSlideTitleIndex.build(new NTxEngine().read(deck));

        // Without any title, the section name and the slide number form the title, as in "arrays
        // 3".
        assertEquals(List.of("1 Welcome", "2 Colours", "3 arrays 3"),
                index.entries().stream().map(Object::toString).collect(Collectors.toList()));
        assertEquals("intro", index.entries().get(1).section);
        assertTrue(index.isGrouped());
        // A folder of two files is grouped by section, while a single file is not.
        assertFalse(NTxSlideTitleIndex.build(new NTxEngine().read(deck.resolve("02_arrays.ntx"))).isGrouped());
    }

    @Test
    void sectionsAndFallbackTitles() {
        assertEquals("antennas", SlideTitleResolver.sectionFromPath("deck/02-antennas.ntx"));
        // Backslash separators and a space after the numeric prefix are handled too, and a null
        // path gives a null section.
        assertEquals("arrays", SlideTitleResolver.sectionFromPath("deck\\1_ arrays"));
        assertNull(SlideTitleResolver.sectionFromPath(null));
        // Blank candidates are skipped and the chosen one is trimmed, so the section "s" goes
        // unused. Without a section, the title falls back to "Slide" and the number.
        assertEquals("Node", SlideTitleResolver.resolve(new SlideTitleResolver.Candidates(" ", " Node "), "s", 2));
        assertEquals("arrays 3", SlideTitleResolver.resolve(null, "arrays", 3));
        assertEquals("Slide 3", SlideTitleResolver.resolve(new SlideTitleResolver.Candidates(null, null), null, 3));
    }

    private static List<Integer> numbers(SlideGotoFilter.Result result) {
        return result.entries.stream().map(NTxSlideTitleIndex.Entry::userIndex).collect(Collectors.toList());
    }
}
