/*
 * Exposes a collection of simulation results as a list.
 */
package net.obnevex.ntexup.extension.mwsimulator;

import java.util.List;

public interface NTxSimulationResults {
    List<NTxSimulationResult> list();
}
