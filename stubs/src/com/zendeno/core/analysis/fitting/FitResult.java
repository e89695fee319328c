// Stand-in for the profiler host's curve fit result (the host can't be had): the fit of every curve
// type that could be fitted, and the best one (highest R², the simpler type on a tie).
package com.zendeno.core.analysis.fitting;

import java.util.Map;

public class FitResult {
    /** One fitted curve: parameters [a] (constant) or [a, b] of y = a + b * f(n), and its R². */
    public static class Fit {
        public final CurveType type;
        public final double[] parameters;
        public final double rSquared;

        public Fit(CurveType type, double[] parameters, double rSquared) {
            this.type = type;
            this.parameters = parameters;
            this.rSquared = rSquared;
        }
    }

    public final Map<CurveType, Fit> fitsByType;
    /** Null when no curve could be fitted. */
    public final CurveType bestFit;

    public FitResult(Map<CurveType, Fit> fitsByType, CurveType bestFit) {
        this.fitsByType = fitsByType;
        this.bestFit = bestFit;
    }
}
