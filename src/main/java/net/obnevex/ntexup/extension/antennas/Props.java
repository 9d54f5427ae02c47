/*
 * Typed readers for a renderer context's computed properties. Each wraps the value in NTxValue and
 * returns the given default when the conversion yields nothing.
 */
package net.obnevex.ntexup.extension.antennas;

import java.awt.Color;

import net.obnevex.ntexup.api.eval.NTxValue;
import net.obnevex.ntexup.api.renderer.NTxRendererContext;

final class Props {

    private Props() {
    }

    static double dbl(NTxRendererContext ctx, String name, double def) {
        return NTxValue.of(ctx.computePropertyValue(name).orNull()).asDouble().orElse(def);
    }

    static int integer(NTxRendererContext ctx, String name, int def) {
        return NTxValue.of(ctx.computePropertyValue(name).orNull()).asInt().orElse(def);
    }

    static boolean bool(NTxRendererContext ctx, String name, boolean def) {
        return NTxValue.of(ctx.computePropertyValue(name).orNull()).asBoolean().orElse(def);
    }

    static String string(NTxRendererContext ctx, String name, String def) {
        return NTxValue.of(ctx.computePropertyValue(name).orNull()).asStringOrName().orElse(def);
    }

    static double[] dblArray(NTxRendererContext ctx, String name) {
        // With no default: returns null when the property is absent or not an array.
        return NTxValue.of(ctx.computePropertyValue(name).orNull()).asDoubleArray().orNull();
    }

    static Color color(NTxRendererContext ctx, String name, Color dark, Color light) {
        // Delegates to PanelTheme, where an explicit Color property wins over the theme's dark or
        // light default.
        return PanelTheme.color(ctx, name, dark, light);
    }
}
