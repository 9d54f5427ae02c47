/*
 * Builds a simulation plan from a name, a string value and the function-call context.
 */
package net.obnevex.ntexup.extension.mwsimulator;

import net.obnevex.ntexup.api.eval.NTxFunctionCallContext;

public interface NTxStrSimulationQueryFactory {
    NTxSimulationPlan newInstance(String name, String value, NTxFunctionCallContext context);
}
