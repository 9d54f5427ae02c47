/*
 * Collects, through chained calls made by a node builder, the type id, the parameter names the
 * reader accepts and the render function the engine calls. ParamParser writes into the same two
 * name sets and hands back the outer context from end().
 */
package net.obnevex.ntexup.api.engine;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import net.obnevex.ntexup.api.renderer.NTxRendererContext;

/**
 * Records what a node builder declares: the node type id, the accepted named pairs and flags, and
 * the render function.
 */
public final class NTxNodeBuilderContext {

    private String id;
    private final Set<String> namedPairs = new HashSet<>();
    private final Set<String> flags = new HashSet<>();
    /**
     * Stays null until renderComponent is called; render needs it set.
     */
    private Consumer<NTxRendererContext> renderer;

    public NTxNodeBuilderContext id(String id) {
        this.id = id;
        return this;
    }

    public ParamParser parseParam() {
        return new ParamParser();
    }

    public NTxNodeBuilderContext renderComponent(Consumer<NTxRendererContext> renderer) {
        this.renderer = renderer;
        return this;
    }

    public String getId() {
        return id;
    }

    /**
     * A flag name also passes as a named pair, so flag=value is accepted with a text value.
     */
    public boolean acceptsNamedPair(String name) {
        return namedPairs.contains(name) || flags.contains(name);
    }

    public boolean acceptsFlag(String name) {
        return flags.contains(name);
    }

    public void render(NTxRendererContext ctx) {
        renderer.accept(ctx);
    }

    /** Adds accepted names: named pairs, or flags after {@link #asFlags()}. */
    public final class ParamParser {

        /**
         * Names go to namedPairs until asFlags switches them:
         * matchesNamedPair("a").asFlags().matchesNamedPair("b") makes a a pair and b a flag.
         */
        private Set<String> target = namedPairs;

        public ParamParser matchesNamedPair(String... names) {
            target.addAll(Arrays.asList(names));
            return this;
        }

        public ParamParser asFlags() {
            target = flags;
            return this;
        }

        public NTxNodeBuilderContext end() {
            return NTxNodeBuilderContext.this;
        }
    }
}
