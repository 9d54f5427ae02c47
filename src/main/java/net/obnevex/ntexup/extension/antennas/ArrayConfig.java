package net.obnevex.ntexup.extension.antennas;

import net.obnevex.ntexup.api.renderer.NTxRendererContext;
import net.obnevex.ntexup.extension.antennas.phys.ArrayTapers;
import net.obnevex.ntexup.extension.antennas.phys.ElementPattern;
import net.obnevex.ntexup.extension.antennas.phys.LinearArrayModel;

/**
 * Builds the {@link LinearArrayModel} of a node from its properties. Absent properties keep the
 * model's defaults.
 */
final class ArrayConfig {

    private ArrayConfig() {
    }

    static LinearArrayModel model(NTxRendererContext ctx) {
        LinearArrayModel m = new LinearArrayModel();
        m.setNumElements(Props.integer(ctx, "n", m.getNumElements()));
        m.setDOverLambda(Props.dbl(ctx, "d-lambda", m.getDOverLambda()));
        m.setWavelength(Props.dbl(ctx, "lambda", m.getWavelength()));
        m.setFrequency(Props.dbl(ctx, "frequency", m.getFrequency()));
        m.setElementPattern(ElementPattern.parse(Props.string(ctx, "element-pattern", null)));
        // Steering comes after the geometry, since every geometry setter recomputes beta from it; an
        // explicit beta then overrides the steering.
        m.setSteeringAngleDeg(Props.dbl(ctx, "steering", m.getSteeringAngleDeg()));
        double beta = Props.dbl(ctx, "beta", Double.NaN);
        if (!Double.isNaN(beta)) {
            m.setBetaRad(Math.toRadians(beta));
        }
        double[] amplitudes = Props.dblArray(ctx, "amplitude");
        m.setAmplitudes(amplitudes != null ? amplitudes
                : ArrayTapers.generate(Props.string(ctx, "taper", ArrayTapers.UNIFORM), m.getNumElements(),
                Props.dbl(ctx, "chebyshev-sll", -30)));
        double[] phases = Props.dblArray(ctx, "phase");
        if (phases != null) {
            for (int i = 0; i < phases.length; i++) {
                phases[i] = Math.toRadians(phases[i]);
            }
            m.setPhaseOffsets(phases);
        }
        return m;
    }
}
