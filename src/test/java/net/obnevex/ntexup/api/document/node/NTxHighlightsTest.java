package net.obnevex.ntexup.api.document.node;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class NTxHighlightsTest {

    @Test
    void lowerCasesDropsAccentsAndTurnsWhitespaceIntoSpaces() {
        assertEquals("reseau element", NTxHighlights.normalize("Réseau\tÉlément"));
        assertEquals("a b c", NTxHighlights.normalize("A\u00A0b\nC"));
    }
}
