/*
 * Creates a solver run from a typed plan and an element value, and also lists results.
 */
package net.obnevex.ntexup.extension.mwsimulator;

import net.obnevex.nuts.elem.NElement;

public interface NTxStrSimulationQueryItemFactory<T extends NTxSimulationPlan> extends NTxSimulationResults {
    NTxSolverRun create(T query, NElement value);

}
