package net.obnevex.ntexup.extension.mwsimulator;

public interface NTxTargetConfigurer {
    /**
     * Applies a simulation plan's settings to a target object passed as an untyped Object.
     */
    void configure(NTxSimulationPlan value, Object target);
}
