package net.obnevex.ntexup.extension.mwsimulator;

public interface NTxTargetConfigurer {
    /**
     * Configures the target simulation plan with a value passed as an untyped Object.
     */
    void configure(NTxSimulationPlan target, Object value);
}
