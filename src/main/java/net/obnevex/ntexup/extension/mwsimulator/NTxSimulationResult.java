/*
 * A named simulation result that can render itself as a plot element.
 */
package net.obnevex.ntexup.extension.mwsimulator;

import net.obnevex.nuts.elem.NElement;

public interface NTxSimulationResult {
    String name();

    NElement toPlotElement();
}
