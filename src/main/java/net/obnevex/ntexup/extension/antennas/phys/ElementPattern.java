/*
 * Lists three per-element gain shapes, each supplying its own factor over an angle in degrees,
 * plus a lenient parse from text and a display label. parse trims and lower-cases its input and
 * maps several spellings to each constant. It sends null and any unknown text to ISOTROPIC.
 */
package net.obnevex.ntexup.extension.antennas.phys;

/**
 * Antenna-element pattern contract. factor(thetaDeg) returns the linear field
 * factor; 0 = null, 1 = peak.
 * <p>
 * {@code theta} is measured from the array broadside (+Y);
 * {@code factor(0) == 1} for every pattern.
 */
public enum ElementPattern {
    ISOTROPIC("isotropic") {
        @Override
        public double factor(double thetaDeg) {
            return 1;
        }
    },
    DIPOLE("dipole") {
        @Override
        public double factor(double thetaDeg) {
            double t = Math.toRadians(thetaDeg);
            double c = Math.cos(t);
            // Near ±90 degrees cos(t) reaches zero and the quotient would divide by it, so the
            // factor is forced to 0 once |cos t| falls below 1e-3.
            if (Math.abs(c) < 1e-3) return 0;
            double num = Math.cos(Math.PI / 2 * Math.sin(t));
            return Math.abs(num / c);
        }
    },
    CARDIOID("cardioid") {
        @Override
        public double factor(double thetaDeg) {
            // Falls from 1 at 0 degrees to 0.5 at ±90 and to 0 at 180.
            return (1 + Math.cos(Math.toRadians(thetaDeg))) / 2;
        }
    };

    private final String id;

    ElementPattern(String id) { this.id = id; }

    public String id() { return id; }

    public abstract double factor(double thetaDeg);

    public static ElementPattern parse(String s) {
        if (s == null) return ISOTROPIC;
        switch (s.trim().toLowerCase()) {
            case "dipole":
            case "dip":
            case "hf-dipole":
            case "half-wave-dipole":
                return DIPOLE;
            case "cardioid":
            case "card":
            case "directional":
                return CARDIOID;
            case "isotropic":
            case "iso":
            case "omni":
            case "omnidirectional":
            default:
                return ISOTROPIC;
        }
    }

    public String label() {
        switch (this) {
            case DIPOLE: return "Half-wave dipole";
            case CARDIOID: return "Cardioid";
            case ISOTROPIC:
            default: return "Isotropic";
        }
    }
}
