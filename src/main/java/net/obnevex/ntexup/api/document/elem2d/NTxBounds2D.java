package net.obnevex.ntexup.api.document.elem2d;

/**
 * An axis-aligned rectangle: its top-left corner and its widths along x and y.
 */
public record NTxBounds2D(double minX, double minY, double widthX, double widthY) {
}
