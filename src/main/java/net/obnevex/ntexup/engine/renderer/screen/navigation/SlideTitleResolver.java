package net.obnevex.ntexup.engine.renderer.screen.navigation;

import net.obnevex.ntexup.api.document.node.NTxNode;

/**
 * Display titles of slides: the page's own title, else the title of its first node that has one,
 * else a fallback from the section and the slide number.
 */
public final class SlideTitleResolver {

    private SlideTitleResolver() {
    }

    /** The title candidates of a page, in order of preference; either may be null. */
    public record Candidates(String pageTitle, String nodeTitle) {
    }

    /** The file name without its extension and its leading digits, '-', '_' and spaces; null for null. */
    public static String sectionFromPath(String path) {
        if (path == null) {
            return null;
        }
        String name = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
        int dot = name.lastIndexOf('.');
        return (dot >= 0 ? name.substring(0, dot) : name).replaceFirst("^[0-9_\\- ]+", "");
    }

    public static Candidates extract(NTxNode page) {
        String nodeTitle = null;
        for (NTxNode node : page.getChildren()) {
            if (node.getPropertyValue("title") != null) {
                nodeTitle = node.getPropertyValue("title").toString();
                break;
            }
        }
        Object pageTitle = page.getPropertyValue("title");
        return new Candidates(pageTitle == null ? null : pageTitle.toString(), nodeTitle);
    }

    /** The first non-blank candidate, trimmed; else "section number"; else "Slide number". */
    public static String resolve(Candidates candidates, String section, int number) {
        if (candidates != null) {
            for (String title : new String[]{candidates.pageTitle(), candidates.nodeTitle()}) {
                if (title != null && !title.isBlank()) {
                    return title.trim();
                }
            }
        }
        return (section != null && !section.isEmpty() ? section : "Slide") + " " + number;
    }
}
