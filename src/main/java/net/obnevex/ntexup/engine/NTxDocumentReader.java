/*
 * Turns a .ntx file, or a folder of them, into a compiled document, one line at a time. A page
 * line starts a new page node. Every other statement becomes a child of the latest page, after its
 * type is looked up in the registered types and its argument names are checked against what that
 * type declared. Page numbering runs on across files. An error on a line becomes an
 * IllegalArgumentException prefixed with the file and line number.
 */
package net.obnevex.ntexup.engine;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.obnevex.ntexup.api.document.node.NTxNode;
import net.obnevex.ntexup.api.engine.NTxCompiledDocument;
import net.obnevex.ntexup.api.engine.NTxCompiledPage;
import net.obnevex.ntexup.api.engine.NTxNodeBuilderContext;
import net.obnevex.ntexup.api.source.NTxSource;
import net.obnevex.nuts.io.NPath;

/**
 * Reads the {@code .ntx} format: one statement a line, {@code page(title="...")} starting a page and
 * every other line a node {@code [@animate] TYPE(name=value, flag, ...)} of the current page.
 */
final class NTxDocumentReader {

    /** Style properties every node type accepts. */
    private static final Set<String> STYLE = Set.of("color", "contour-color");

    /**
     * Node type ids mapped to what each type declared; read only looks them up.
     */
    private final Map<String, NTxNodeBuilderContext> types;

    NTxDocumentReader(Map<String, NTxNodeBuilderContext> types) {
        this.types = types;
    }

    NTxCompiledDocument read(Path doc) {
        List<NTxCompiledPage> pages = new ArrayList<>();
        for (Path file : files(doc)) {
            NTxSource source = new NTxSource(NPath.of(file));
            List<String> lines = lines(file);
            // Reset for each file, so every file must start its own page before its nodes.
            NTxNode page = null;
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i).trim();
                // Only whole lines starting with // are comments.
                if (line.isEmpty() || line.startsWith("//")) {
                    continue;
                }
                try {
                    // The @animate mark is read on page lines too but dropped, as pages are built
                    // with false.
                    boolean animate = line.startsWith("@animate");
                    String statement = animate ? line.substring("@animate".length()).trim() : line;
                    // The first parenthesis splits the type from its arguments; a statement
                    // without one is a type with no properties.
                    int open = statement.indexOf('(');
                    String type = (open < 0 ? statement : statement.substring(0, open)).trim();
                    Map<String, Object> props = open < 0 ? new LinkedHashMap<>() : arguments(statement, open);
                    if (type.equals("page")) {
                        // A page takes only a title value and no flags.
                        check(type, props, Set.of("title")::contains, name -> false);
                        page = new NTxNode(type, props, source, false);
                        // The index is the count of pages so far, so it keeps rising across files.
                        pages.add(new NTxCompiledPage(pages.size(), page, page, source));
                        continue;
                    }
                    // The type is checked before the page, so an unknown type before any page
                    // reports the unknown type.
                    NTxNodeBuilderContext def = types.get(type);
                    if (def == null) {
                        throw new IllegalArgumentException("unknown node type '" + type + "'");
                    }
                    if (page == null) {
                        throw new IllegalArgumentException("node '" + type + "' before the first page");
                    }
                    // Style names pass only as valued pairs; as bare flags they still need the
                    // type's own flag list.
                    check(type, props, name -> def.acceptsNamedPair(name) || STYLE.contains(name), def::acceptsFlag);
                    page.getChildren().add(new NTxNode(type, props, source, animate));
                } catch (IllegalArgumentException e) {
                    // Lines count from 1, giving messages like "a.ntx:3: unknown node type 'foo'".
                    throw new IllegalArgumentException(file + ":" + (i + 1) + ": " + e.getMessage());
                }
            }
        }
        // An empty folder or a file with only comments and blank lines ends here.
        if (pages.isEmpty()) {
            throw new IllegalArgumentException(doc + ": no page");
        }
        return new NTxCompiledDocument(pages);
    }

    /** The file itself, or the folder's {@code .ntx} files in file-name order. */
    private static List<Path> files(Path doc) {
        // Any path that is not a directory, a missing one too, is read as one file, and a missing
        // one fails in lines().
        if (!Files.isDirectory(doc)) {
            return List.of(doc);
        }
        // Only direct entries are listed, sorted as text, so 10.ntx comes before 2.ntx.
        try (Stream<Path> list = Files.list(doc)) {
            return list.filter(p -> p.getFileName().toString().endsWith(".ntx"))
                    .sorted(Comparator.comparing(p -> p.getFileName().toString()))
                    .collect(Collectors.toList());
        } catch (IOException e) {
            throw new IllegalArgumentException(doc + ": cannot read (" + e.getClass().getSimpleName() + ")");
        }
    }

    private static List<String> lines(Path file) {
        try {
            return Files.readAllLines(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalArgumentException(file + ": cannot read (" + e.getClass().getSimpleName() + ")");
        }
    }

    private static void check(String type, Map<String, Object> props, Predicate<String> named,
                              Predicate<String> flag) {
        for (Map.Entry<String, Object> e : props.entrySet()) {
            // Identity with Boolean.TRUE marks a bare flag; a quoted "true" is a String and is
            // checked as a named pair.
            boolean bare = e.getValue() == Boolean.TRUE;
            if (bare ? !flag.test(e.getKey()) : !named.test(e.getKey())) {
                throw new IllegalArgumentException("'" + e.getKey() + "' is not a "
                        + (bare ? "flag" : "parameter") + " of " + type);
            }
        }
    }

    /**
     * The arguments between the parenthesis at {@code open} and its closing one: {@code name=value},
     * or a bare flag name (value {@code Boolean.TRUE}). Quoted values lose their quotes; commas
     * inside quotes or brackets do not split.
     */
    private static Map<String, Object> arguments(String statement, int open) {
        // For text(value="a, b", at=[1, 2], bold) this gives value a, b, at [1, 2] and bold TRUE.
        Map<String, Object> props = new LinkedHashMap<>();
        boolean quoted = false;
        int depth = 0;
        int start = open + 1;
        int close = -1;
        for (int i = start; i < statement.length() && close < 0; i++) {
            char c = statement.charAt(i);
            if (c == '"') {
                // While quoted, every other character, brackets and commas included, is skipped.
                quoted = !quoted;
            } else if (quoted) {
                continue;
            } else if (c == '[') {
                depth++;
            } else if (c == ']') {
                depth--;
            } else if (depth == 0 && (c == ',' || c == ')')) {
                argument(props, statement.substring(start, i).trim());
                start = i + 1;
                close = c == ')' ? i : -1;
            }
        }
        // Quotes still open when the loop ends, or no ')' found at top level, fail here.
        if (quoted) {
            throw new IllegalArgumentException("unclosed quote");
        }
        if (depth > 0) {
            throw new IllegalArgumentException("unclosed bracket");
        }
        if (close < 0) {
            throw new IllegalArgumentException("missing ')'");
        }
        // Text after the closing parenthesis, as in box() x, is rejected.
        if (!statement.substring(close + 1).isBlank()) {
            throw new IllegalArgumentException("unexpected text after ')'");
        }
        return props;
    }

    private static void argument(Map<String, Object> props, String arg) {
        int eq = arg.indexOf('=');
        if (eq < 0) {
            // An empty argument, from box() or a trailing comma, adds nothing.
            if (!arg.isEmpty()) {
                props.put(arg, Boolean.TRUE);
            }
            return;
        }
        // The split is at the first '=', so the value may itself contain '='; name= gives an empty
        // value.
        String value = arg.substring(eq + 1).trim();
        // Only one pair of outer quotes is removed, and only when the value starts and ends with
        // one.
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length() - 1);
        }
        // A repeated name overwrites the earlier value but keeps its first position in the map.
        props.put(arg.substring(0, eq).trim(), value);
    }
}
