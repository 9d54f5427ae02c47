package net.obnevex.ntexup.extension.mwsimulator;

/**
 * A simulation plan, as the query factories build it and the configurers and hash builders take it.
 */
public interface NTxSimulationPlan {
}
