package net.obnevex.ntexup.api.document.node;

import java.text.Normalizer;
import java.util.Locale;

public final class NTxHighlights {

    private NTxHighlights() {
    }

    /**
     * The matching form of a text: lower case, accents removed, every whitespace character a space.
     * {@code "Réseau\tÉlément"} gives {@code "reseau element"}.
     */
    public static String normalize(String s) {
        String d = Normalizer.normalize(s.toLowerCase(Locale.ROOT), Normalizer.Form.NFD);
        return d.replaceAll("\\p{M}", "").replaceAll("(?U)\\s", " ");
    }
}
