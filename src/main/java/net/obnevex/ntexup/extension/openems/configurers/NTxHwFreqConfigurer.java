package net.obnevex.ntexup.extension.openems.configurers;

import net.obnevex.ntexup.extension.mwsimulator.NTxSimulationPlan;
import net.obnevex.ntexup.extension.mwsimulator.NTxTargetConfigurer;

public class NTxHwFreqConfigurer implements NTxTargetConfigurer {
    /**
     * A non-Number value throws ClassCastException, and null throws NullPointerException.
     */
    public void configure(NTxSimulationPlan target, Object value){
        // only requires the value to be numeric; the plan is left unchanged
        ((Number) value).doubleValue();
    }
}
