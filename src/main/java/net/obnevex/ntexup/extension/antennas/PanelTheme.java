package net.obnevex.ntexup.extension.antennas;

import java.awt.Color;
import java.awt.Paint;

import net.obnevex.ntexup.api.eval.NTxValue;
import net.obnevex.ntexup.api.renderer.NTxRendererContext;

/** Uniform dark/light resolution for the antenna panels. An explicit color
 *  property always wins; otherwise the dark/light default follows the
 *  {@code theme} property (defaulting to dark). */
enum PanelTheme {
    DARK, LIGHT;

    static PanelTheme of(NTxRendererContext ctx) {
        // A missing theme means dark, and so does any value other than "light" (case-insensitive,
        // trimmed).
        String s = NTxValue.of(ctx.computePropertyValue("theme").orNull()).asStringOrName().orElse("dark");
        return "light".equalsIgnoreCase(s.trim()) ? LIGHT : DARK;
    }

    static Color color(NTxRendererContext ctx, String propName, Color dark, Color light) {
        if (propName != null && !propName.isEmpty()) {
            Paint p = ctx.getColorProperty(propName).orElse(null);
            // Only a plain Color overrides the default. Any other Paint falls back to the theme
            // color.
            if (p instanceof Color) {
                return (Color) p;
            }
        }
        return of(ctx) == LIGHT ? light : dark;
    }

    static Color translucent(Color base, int alpha) {
        // The alpha is clamped because Color rejects values outside 0..255.
        return new Color(base.getRed(), base.getGreen(), base.getBlue(), Math.max(0, Math.min(255, alpha)));
    }
}
