package net.obnevex.ntexup.engine.renderer.screen.navigation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.obnevex.ntexup.api.engine.NTxCompiledDocument;
import net.obnevex.ntexup.api.engine.NTxCompiledPage;
import net.obnevex.ntexup.api.source.NTxSource;
import net.obnevex.ntexup.api.util.NTxUtils;
import net.obnevex.nuts.io.NPath;

/**
 * Lightweight index of every slide's display title, built from the compiled
 * pages and used by the goto dialog for browsing and incremental search.
 * <p>
 * Titles come from {@link SlideTitleResolver}.
 */
public final class NTxSlideTitleIndex {

    /**
     * Immutable row of the index; only pageIndex is zero-based, userIndex() and toString() are
     * one-based.
     */
    public static final class Entry {
        /** Zero-based slide index. */
        public final int pageIndex;
        public final String title;
        /** Section name, or {@code null} when there is none. */
        public final String section;

        public Entry(int pageIndex, String title, String section) {
            this.pageIndex = pageIndex;
            this.title = title;
            this.section = section;
        }

        /** One-based, user-facing slide number. */
        public int userIndex() {
            return pageIndex + 1;
        }

        @Override
        public String toString() {
            return userIndex() + " " + title;
        }
    }

    private final List<Entry> entries;
    private final boolean grouped;

    private NTxSlideTitleIndex(List<Entry> entries, boolean grouped) {
        // Read-only view over the list that build creates and never hands out, so callers cannot
        // change the entries.
        this.entries = Collections.unmodifiableList(entries);
        this.grouped = grouped;
    }

    /**
     * Builds the index from the compiled document. A failure for any single
     * page degrades to the fallback title rather than aborting the whole
     * index.
     */
    public static NTxSlideTitleIndex build(NTxCompiledDocument document) {
        List<Entry> list = new ArrayList<>();
        if (document != null) {
            for (NTxCompiledPage cp : document.pages()) {
                int pageIndex = cp.index();
                // Declared outside the try so that a section resolved before a later failure is
                // still passed to the fallback title and stored on the entry.
                String section = null;
                String title;
                try {
                    section = SlideTitleResolver.sectionFromPath(sourcePath(cp));
                    SlideTitleResolver.Candidates c = SlideTitleResolver.extract(cp.compiledPage());
                    title = SlideTitleResolver.resolve(c, section, pageIndex + 1);
                } catch (Throwable ex) {
                    // Catches any Throwable, errors included. A failing page still gets an entry,
                    // titled from the section and its one-based number alone.
                    title = SlideTitleResolver.resolve(null, section, pageIndex + 1);
                }
                list.add(new Entry(pageIndex, title, section));
            }
        }
        // Computed once here, since entries cannot change after construction.
        return new NTxSlideTitleIndex(list, computeGrouped(list));
    }

    /** True when the entries span more than one distinct section. */
    private static boolean computeGrouped(List<Entry> list) {
        Set<String> sections = new HashSet<>();
        for (Entry e : list) {
            if (e.section != null && !e.section.isEmpty()) {
                // Sections are compared case-insensitively, so "Intro" and "intro" count as one.
                // Null and empty sections are ignored. The loop returns as soon as a second
                // distinct section appears.
                sections.add(e.section.toLowerCase());
                if (sections.size() > 1) {
                    return true;
                }
            }
        }
        return false;
    }

    public List<Entry> entries() {
        return entries;
    }

    public int size() {
        return entries.size();
    }

    public boolean isGrouped() {
        return grouped;
    }

    private static String sourcePath(NTxCompiledPage cp) {
        Object s = cp.source();
        // Falls back to the raw page's source only when the compiled page has none.
        if (s == null && cp.rawPage() != null) {
            s = NTxUtils.sourceOf(cp.rawPage());
        }
        if (s instanceof NTxSource) {
            NPath p = ((NTxSource) s).path().orNull();
            return p == null ? null : p.toString();
        }
        // Any source that is neither an NTxSource nor a String yields no path, and therefore no
        // section.
        if (s instanceof String) {
            return (String) s;
        }
        return null;
    }
}
