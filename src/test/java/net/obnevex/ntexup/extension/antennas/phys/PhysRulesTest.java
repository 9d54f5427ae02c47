/*
 * Checks the physics helpers of the antenna package against hand-worked results. These cover
 * array-factor nulls and beamwidth, amplitude tapers, the Yagi solver, show-list and print/screen
 * mode parsing, element-pattern names, colour ramps and complex-number formatting. Each test
 * builds its objects directly and compares them with closed-form values.
 */
package net.obnevex.ntexup.extension.antennas.phys;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import net.obnevex.ntexup.api.document.node.NTxNode;
import net.obnevex.ntexup.api.renderer.NTxRendererContext;

class PhysRulesTest {

    @Test
    void uniformArrayNullsBeamwidthAndSteering() {
        LinearArrayModel m = new LinearArrayModel();
        List<Double> nulls = m.getNullAnglesRad();
        // The default is four uniform elements at half-wave spacing. Nulls fall at psi = 2 pi k /
        // 4 = +-pi/2 and +-pi, so sin theta = psi / pi gives +-30 and +-90 deg.
        assertEquals(4, nulls.size());
        for (double deg : new double[]{-90, -30, 30, 90}) {
            assertTrue(nulls.stream().anyMatch(r -> Math.abs(Math.toDegrees(r) - deg) < 1e-6), deg + " deg");
        }
        // HPBW is about 0.886 lambda / (N d) = 0.886 / (4 x 0.5). Steering widens it by 1 / cos
        // theta0.
        assertEquals(0.886 / 2, m.getApproxHpbwRad(), 1e-9);
        m.setSteeringAngleDeg(30);
        // The normalized factor peaks at 1 exactly on the steered direction.
        assertEquals(1, m.getNormalizedArrayFactor(Math.toRadians(30)), 1e-9);
        assertEquals(0.886 / 2 / Math.cos(Math.toRadians(30)), m.getApproxHpbwRad(), 1e-9);
    }

    @Test
    void nonUniformArrayFindsEverySimpleNull() {
        // 1 + 0.5z + 0.5z^2 + z^3 = (z + 1)(z^2 - 0.5z + 1): psi = +-arccos(0.25) and pi, so with
        // d = lambda / 2 the nulls lie at +-asin(arccos(0.25) / pi) (about 24.8 deg) and +-90 deg.
        LinearArrayModel m = new LinearArrayModel();
        m.setAmplitudes(new double[]{1, 0.5, 0.5, 1});
        double inner = Math.asin(Math.acos(0.25) / Math.PI);
        List<Double> nulls = m.getNullAnglesRad();
        assertEquals(4, nulls.size(), nulls.toString());
        for (double r : new double[]{-Math.PI / 2, -inner, inner, Math.PI / 2}) {
            assertTrue(nulls.stream().anyMatch(n -> Math.abs(n - r) < 1e-6), Math.toDegrees(r) + " deg");
        }
    }

    @Test
    void tapers() {
        // Binomial weights 1 4 6 4 1 are divided by their peak 6. The name is matched after
        // trimming and ignoring case.
        assertArrayEquals(new double[]{1 / 6.0, 4 / 6.0, 1, 4 / 6.0, 1 / 6.0}, ArrayTapers.generate(" Binomial", 5, 0), 1e-12);
        // An unrecognised taper name falls back to uniform weights.
        assertArrayEquals(new double[]{1, 1, 1}, ArrayTapers.generate("unknown", 3, 0), 0);
        LinearArrayModel m = new LinearArrayModel();
        m.setNumElements(8);
        m.setAmplitudes(ArrayTapers.generate("chebyshev", 8, -30));
        // Past the first null every side lobe peaks at -30 dB.
        double firstNull = m.getNullAnglesRad().stream().filter(r -> r > 0).min(Double::compare).orElseThrow();
        double highest = -200;
        // The scan uses 1e-4 rad steps, fine enough for the 0.1 dB tolerance below.
        for (double t = firstNull; t < Math.PI / 2; t += 1e-4) {
            highest = Math.max(highest, m.getArrayFactorDb(t, -200));
        }
        assertEquals(-30, highest, 0.1);
    }

    @Test
    void yagiBeatsALoneDipole() {
        YagiSolver.Result dipole = YagiSolver.solve(new double[]{0.47}, new double[]{0}, 0, 0.003);
        YagiSolver.Result yagi = YagiSolver.solve(new double[]{0.495, 0.473, 0.44}, new double[]{-0.2, 0, 0.2}, 1,
                0.003);
        // 1.64 is the known directivity of a half-wave dipole.
        assertEquals(1.64, dipole.directivity, 0.05);
        assertTrue(yagi.directivity > dipole.directivity + 1, "D = " + yagi.directivity);
        assertTrue(yagi.frontToBackDb > 3, "F/B = " + yagi.frontToBackDb);
    }

    @Test
    void showSpecsModesAndLists() {
        // Tokens apply left to right: all adds every name and -waves removes one. The list copy
        // keeps the order of the full list.
        assertEquals(List.of("a", "b"), List.copyOf(AntennaKit.parseShow("all,-waves", "a,waves,b")));
        // Spaces also separate tokens. Here all comes after -waves and brings waves back.
        assertEquals(Set.of("a", "waves", "b"), AntennaKit.parseShow("-waves all", "a,waves,b"));
        NTxNode node = new NTxNode("folded-dipole", Map.of("show", "current,pattern", "show-print", "base,-pattern",
                "phase", "90", "phase-print", "180"), null, false);
        // In print mode show-print refines show: base starts from the show set, then pattern is
        // removed. phase-print 180 deg gives wt = pi.
        AntennaKit.Mode print = AntennaKit.mode(new NTxRendererContext(node, null, null, true, false, 0), "", "");
        assertEquals(Set.of("current"), print.show);
        assertEquals(Math.PI, print.wt, 1e-12);
        AntennaKit.Mode screen = AntennaKit.mode(new NTxRendererContext(node, null, null, false, true, 0), "", "");
        assertEquals(Set.of("current", "pattern"), screen.show);
        assertEquals(Math.PI / 2, screen.wt, 1e-12);

        NTxNode lists = new NTxNode("yagi-uda", Map.of("lengths", "[0.25; 0.15 0.1]", "positions", "0, x"), null, false);
        // Semicolons, spaces and commas all separate numbers. A single non-number such as x makes
        // the whole list fall back to the given default.
        assertArrayEquals(new double[]{0.25, 0.15, 0.1}, AntennaKit.list(lists, "lengths", null));
        assertNull(AntennaKit.list(lists, "positions", null));
    }

    @Test
    void elementPatternNames() {
        // Names are trimmed and case-insensitive. A prefix such as card matches, and unknown or
        // null names give ISOTROPIC.
        assertEquals(ElementPattern.DIPOLE, ElementPattern.parse(" Half-Wave-Dipole "));
        assertEquals(ElementPattern.CARDIOID, ElementPattern.parse("card"));
        assertEquals(ElementPattern.ISOTROPIC, ElementPattern.parse("horn"));
        assertEquals(ElementPattern.ISOTROPIC, ElementPattern.parse(null));
    }

    @Test
    void colorRampEndsAndGamma() {
        ColorRamp ramp = new ColorRamp(0, 0, 0, 200, 100, 0, 2.0);
        // Inputs are clamped to 0..1, and colours come back with full alpha: -1 gives black, 2
        // gives the end colour 200, 100, 0.
        assertEquals(0xFF000000, ramp.color(-1));
        assertEquals(0xFFC86400, ramp.color(2));
        // gamma 2 at the middle: 0.5^2 = 0.25 of the way (index 128 of 256).
        int mid = ramp.color(0.5);
        assertEquals(Math.round(200 * Math.pow(128 / 255.0, 2)), (mid >> 16) & 0xFF);
    }

    @Test
    void complexToString() {
        // One decimal place, with the sign written apart from j.
        assertEquals("3.0 - j2.0", new Complex2(3, -2).toString());
        assertEquals("0.5 + j1.0", new Complex2(0.5, 1).toString());
    }
}
