// Stand-in for the profiler host's complexity data (the host can't be had): the methods recorded
// with complexity analysis, read from the snapshot.json key "complexity" of a .jps:
// [{"method": "pkg.Class.method(JVM descriptor)", "bucketSize": n, "points": [[input, totalMicros, count], ...]}].
// Other snapshots have none.
package com.zendeno.core.comm.data;

import com.zendeno.agent.complexity.MethodComplexity;
import com.zendeno.core.session.DumpSession;
import tools.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

public class ComplexityData {
    private final List<MethodComplexity> records;
    private final List<Long> ids;

    public ComplexityData(List<MethodComplexity> records, List<Long> ids) {
        this.records = records;
        this.ids = ids;
    }

    /** The complexity data of a loaded snapshot; the methods are entered in its class registry. */
    public static ComplexityData of(DumpSession session) {
        List<MethodComplexity> records = new ArrayList<>();
        List<Long> ids = new ArrayList<>();
        JsonNode json = session.jps();
        if (json != null) {
            for (JsonNode method : json.path("complexity")) {
                String spec = method.path("method").asString();
                int paren = spec.indexOf('(');
                String name = paren < 0 ? spec : spec.substring(0, paren);
                String signature = paren < 0 ? "()" : spec.substring(paren);
                int dot = name.lastIndexOf('.');
                List<MethodComplexity.Point> points = new ArrayList<>();
                for (JsonNode p : method.path("points")) {
                    points.add(new MethodComplexity.Point(p.path(0).asLong(), p.path(1).asLong(), p.path(2).asLong()));
                }
                records.add(new MethodComplexity(dot < 0 ? "" : name.substring(0, dot), name.substring(dot + 1), signature,
                        method.path("bucketSize").asLong(1), points));
                ids.add(session.getClassRegistry().internMethodSpec(spec));
            }
        }
        return new ComplexityData(records, ids);
    }

    public List<MethodComplexity> records() {
        return records;
    }

    /** The class registry ids of the recorded methods. */
    public List<Long> ids() {
        return ids;
    }
}
