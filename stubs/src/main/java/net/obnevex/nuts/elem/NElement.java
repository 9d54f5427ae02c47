// Stand-in for the outside library net.obnevex.nuts (not served by any registry): the program only
// names this type.
package net.obnevex.nuts.elem;

/**
 * A structured element; no member of it is called here.
 */
public interface NElement {
}
