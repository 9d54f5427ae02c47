/*
 * Tests how ArrayConfig.model turns a radiation-pattern node's text properties into a
 * LinearArrayModel. The model helper builds the node from key/value strings, so every case
 * exercises parsing from text. The cases cover which of two competing properties wins, unit
 * conversions, and the defaults.
 */
package net.obnevex.ntexup.extension.antennas;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import net.obnevex.ntexup.api.document.node.NTxNode;
import net.obnevex.ntexup.api.renderer.NTxRendererContext;
import net.obnevex.ntexup.extension.antennas.phys.ElementPattern;
import net.obnevex.ntexup.extension.antennas.phys.LinearArrayModel;

class ArrayConfigTest {

    @Test
    void explicitAmplitudesWinOverTheTaper() {
        // The binomial taper for three elements is 1, 2, 1 scaled to a peak of 1. The second call
        // expects an explicit amplitude list to replace it.
        assertArrayEquals(new double[]{0.5, 1, 0.5}, model("n", "3", "taper", "binomial").getAmplitudes());
        assertArrayEquals(new double[]{1, 0.25, 1},
                model("n", "3", "taper", "binomial", "amplitude", "[1, 0.25, 1]").getAmplitudes());
    }

    @Test
    void betaOverridesSteering() {
        LinearArrayModel steered = model("n", "8", "steering", "30");
        assertEquals(30, steered.getSteeringAngleDeg(), 1e-9);
        // With kd = pi, steering to 30 deg gives beta = -kd sin 30 deg = -180 deg x 0.5 = -90 deg.
        assertEquals(-90, steered.getBetaDeg(), 1e-9);
        // kd = pi at d = lambda / 2, so beta = 45 deg steers to asin(-0.25).
        LinearArrayModel beta = model("n", "8", "steering", "30", "beta", "45");
        assertEquals(45, beta.getBetaDeg(), 1e-9);
        assertEquals(Math.toDegrees(Math.asin(-0.25)), beta.getSteeringAngleDeg(), 1e-9);
    }

    @Test
    void geometryPatternAndPhasesInDegrees() {
        LinearArrayModel m = model("n", "3", "d-lambda", "0.25", "lambda", "2", "element-pattern", "dipole",
                "phase", "[0, 90]");
        // The spacing is d-lambda times lambda: 0.25 x 2 = 0.5.
        assertEquals(0.5, m.getElementSpacingD(), 1e-9);
        assertEquals(ElementPattern.DIPOLE, m.getElementPattern());
        // Phase offsets are given in degrees and read back in radians, indexed by element, so
        // element 1 gets 90 deg = pi/2.
        assertEquals(Math.PI / 2, m.getPhaseOffset(1), 1e-9);
        // With no properties the array defaults to four elements.
        assertEquals(4, model().getNumElements());
    }

    /**
     * Pairs alternate key, value; an odd count would index past the end.
     */
    private static LinearArrayModel model(String... pairs) {
        Map<String, Object> props = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            props.put(pairs[i], pairs[i + 1]);
        }
        NTxNode node = new NTxNode("radiation-pattern", props, null, false);
        return ArrayConfig.model(new NTxRendererContext(node, null, null, false, false, 0));
    }
}
