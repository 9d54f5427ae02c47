/*
 * Checks that NTxHwFreqConfigurer accepts only a numeric value. An empty anonymous plan is enough
 * for the call to run.
 */
package net.obnevex.ntexup.extension.openems.configurers;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import net.obnevex.ntexup.extension.mwsimulator.NTxSimulationPlan;
import net.obnevex.ntexup.extension.mwsimulator.NTxTargetConfigurer;

class NTxHwFreqConfigurerTest {

    @Test
    void acceptsOnlyANumber() {
        NTxTargetConfigurer configurer = new NTxHwFreqConfigurer();
        NTxSimulationPlan plan = new NTxSimulationPlan() {
        };
        assertDoesNotThrow(() -> configurer.configure(plan, 2.4e9));
        // Text is not parsed: a string fails with a cast error, and null fails as well, so callers
        // must pass a number.
        assertThrows(ClassCastException.class, () -> configurer.configure(plan, "2.4 GHz"));
        assertThrows(NullPointerException.class, () -> configurer.configure(plan, null));
    }
}
