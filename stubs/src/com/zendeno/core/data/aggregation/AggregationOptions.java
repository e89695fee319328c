// Stand-in for the profiler host's aggregation options (the host can't be had): how the result
// filter engine folds frames when it aggregates; only the default options are used.
package com.zendeno.core.data.aggregation;

public class AggregationOptions {
}
