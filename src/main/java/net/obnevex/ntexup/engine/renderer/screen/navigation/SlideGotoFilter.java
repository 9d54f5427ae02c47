package net.obnevex.ntexup.engine.renderer.screen.navigation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.obnevex.ntexup.api.document.node.NTxHighlights;

/**
 * Swing-free filtering rules for the goto dialog.
 *
 * <ul>
 *   <li>purely numeric queries match slide numbers (exact first, prefix
 *       after) and fall back to a title contains match too;</li>
 *   <li>textual queries match normalized titles;</li>
 *   <li>ordering preserves document order, except that exact/prefix number
 *       matches are promoted above title matches.</li>
 * </ul>
 */
public final class SlideGotoFilter {

    private SlideGotoFilter() {
    }

    /**
     * Read-only view of the matched entries, in ranked order.
     */
    public static final class Result {
        public final List<NTxSlideTitleIndex.Entry> entries;
        /** True when the query was purely numeric. */
        public final boolean digitsOnly;
        /**
         * True only for a numeric query that matched nothing arithmetically
         * (no exact, no prefix on the slide number) -- the invalid signal.
         */
        public final boolean outOfRange;

        Result(List<NTxSlideTitleIndex.Entry> entries, boolean digitsOnly, boolean outOfRange) {
            this.entries = Collections.unmodifiableList(entries);
            this.digitsOnly = digitsOnly;
            this.outOfRange = outOfRange;
        }

        public boolean isEmpty() {
            return entries.isEmpty();
        }
    }

    public static Result filter(List<NTxSlideTitleIndex.Entry> all, String query) {
        // A null or blank query returns every entry in document order, never flagged out of range.
        String q = query == null ? "" : query.trim();
        if (all == null) {
            all = Collections.emptyList();
        }
        if (q.isEmpty()) {
            return new Result(new ArrayList<>(all), false, false);
        }
        boolean digitsOnly = isDigits(q);
        String nq = norm(q);
        List<Ranked> ranked = new ArrayList<>();
        boolean anyExact = false;
        boolean anyPrefix = false;
        for (NTxSlideTitleIndex.Entry e : all) {
            String idx = Integer.toString(e.userIndex());
            boolean indexExact = digitsOnly && idx.equals(q);
            // An exact match is also a prefix match. The rank below picks exact first. E.g. query
            // "1" over 12 slides: slide 1, then 10, 11, 12, then titles containing "1".
            boolean indexPrefix = digitsOnly && idx.startsWith(q);
            // No title matching when normalization leaves nothing to search for.
            boolean titleMatch = !nq.isEmpty() && norm(e.title).contains(nq);
            if (indexExact || indexPrefix || titleMatch) {
                if (indexExact) {
                    anyExact = true;
                }
                if (indexPrefix) {
                    anyPrefix = true;
                }
                // exact number > number prefix > title match; page index
                // is the secondary key in the sort below
                int rank = indexExact ? 0 : (indexPrefix ? 1 : 2);
                ranked.add(new Ranked(e, rank));
            }
        }
        // Ties in rank are broken by pageIndex, keeping document order within each rank.
        ranked.sort((a, b) -> a.rank != b.rank ? Integer.compare(a.rank, b.rank)
                : Integer.compare(a.entry.pageIndex, b.entry.pageIndex));
        List<NTxSlideTitleIndex.Entry> out = new ArrayList<>(ranked.size());
        for (Ranked r : ranked) {
            out.add(r.entry);
        }
        // Can be true even when title matches exist, e.g. "99" over 12 slides still lists titles
        // containing "99" while the field is marked invalid.
        boolean outOfRange = digitsOnly && !anyExact && !anyPrefix;
        return new Result(out, digitsOnly, outOfRange);
    }

    private static final class Ranked {
        final NTxSlideTitleIndex.Entry entry;
        final int rank;

        Ranked(NTxSlideTitleIndex.Entry entry, int rank) {
            this.entry = entry;
            this.rank = rank;
        }
    }

    private static boolean isDigits(String s) {
        if (s.isEmpty()) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** Normalized, whitespace-collapsed matching form. */
    static String norm(String s) {
        if (s == null) {
            return "";
        }
        String n = NTxHighlights.normalize(s).trim();
        StringBuilder sb = new StringBuilder(n.length());
        boolean prevSpace = false;
        for (int i = 0; i < n.length(); i++) {
            char c = n.charAt(i);
            if (c == ' ') {
                // Skipping a space while the builder is empty drops any leading space.
                if (!prevSpace && sb.length() > 0) {
                    sb.append(' ');
                }
                prevSpace = true;
            } else {
                sb.append(c);
                prevSpace = false;
            }
        }
        // Drops the one trailing space the loop can leave.
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) == ' ') {
            sb.setLength(sb.length() - 1);
        }
        return sb.toString();
    }
}
