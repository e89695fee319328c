// Stand-in for the profiler host's complexity curve fitter (the host can't be had): least squares
// fits of the average time per call (total µs / count, times timeScale) against the input size, for
// each CurveType; R² = 1 - SSres / SStot (1 for a perfect fit of constant data).
package com.zendeno.core.analysis.fitting;

import com.zendeno.agent.complexity.MethodComplexity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class CurveFitter {
    /** Fits closer than this in R² count as a tie, which the simpler curve type wins. */
    private static final double TIE = 1e-9;

    private CurveFitter() {
    }

    public static FitResult fit(List<MethodComplexity.Point> points, double timeScale) {
        List<double[]> xy = new ArrayList<>();
        for (MethodComplexity.Point p : points) {
            if (p.getCount() > 0) xy.add(new double[]{p.getInput(), (double) p.getTotalMicros() / p.getCount() * timeScale});
        }
        Map<CurveType, FitResult.Fit> fits = new LinkedHashMap<>();
        CurveType best = null;
        for (CurveType type : CurveType.values()) {
            FitResult.Fit fit = fit(type, xy);
            if (fit == null) continue;
            fits.put(type, fit);
            if (best == null || fit.rSquared > fits.get(best).rSquared + TIE) best = type;
        }
        return new FitResult(fits, best);
    }

    /** The fit of one type, null with too few points or an undefined term. */
    private static FitResult.Fit fit(CurveType type, List<double[]> xy) {
        int n = xy.size();
        if (n == 0) return null;
        double meanY = 0;
        for (double[] p : xy) meanY += p[1];
        meanY /= n;
        double ssTot = 0;
        for (double[] p : xy) ssTot += (p[1] - meanY) * (p[1] - meanY);
        if (type == CurveType.CONSTANT) {
            return new FitResult.Fit(type, new double[]{meanY}, ssTot == 0 ? 1 : 0);
        }
        double[] f = new double[n];
        double meanF = 0;
        for (int i = 0; i < n; i++) {
            f[i] = type.term(xy.get(i)[0]);
            if (Double.isNaN(f[i]) || Double.isInfinite(f[i])) return null;
            meanF += f[i];
        }
        meanF /= n;
        double sff = 0;
        double sfy = 0;
        for (int i = 0; i < n; i++) {
            sff += (f[i] - meanF) * (f[i] - meanF);
            sfy += (f[i] - meanF) * (xy.get(i)[1] - meanY);
        }
        if (n < 2 || sff == 0) return null;
        double b = sfy / sff;
        double a = meanY - b * meanF;
        double ssRes = 0;
        for (int i = 0; i < n; i++) {
            double r = xy.get(i)[1] - (a + b * f[i]);
            ssRes += r * r;
        }
        double r2 = ssTot == 0 ? (ssRes == 0 ? 1 : 0) : 1 - ssRes / ssTot;
        return new FitResult.Fit(type, new double[]{a, b}, r2);
    }
}
