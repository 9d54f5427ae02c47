/*
 * Turns a simulation plan into a string hash; implementations choose how.
 */
package net.obnevex.ntexup.extension.mwsimulator;

public interface HashBuilder {
    String buildHash(NTxSimulationPlan target);
}
