// Stand-in for the profiler host's complexity curve types (the host can't be had): the models
// y = a + b * f(n) that CurveFitter fits (constant: y = a).
package com.zendeno.core.analysis.fitting;

public enum CurveType {
    CONSTANT("constant"),
    LOGARITHMIC("log n"),
    LINEAR("linear"),
    N_LOG_N("n log n"),
    QUADRATIC("quadratic"),
    CUBIC("cubic");

    public final String displayName;

    CurveType(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** f(n) of the model; NaN where it is undefined (logarithms of n <= 0). */
    double term(double n) {
        switch (this) {
            case CONSTANT: return 0;
            case LOGARITHMIC: return n > 0 ? Math.log(n) : Double.NaN;
            case LINEAR: return n;
            case N_LOG_N: return n > 0 ? n * Math.log(n) : Double.NaN;
            case QUADRATIC: return n * n;
            default: return n * n * n;
        }
    }
}
