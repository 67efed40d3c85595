// Stand-in for the database's public client API (the maker's package): the MatchGraphRequest request record.
package com.midadex.protocol;

import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;

public class MatchGraphRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(MatchGraphRequest.class, "graph_name:string", "sample_points:string[]", "solve_method:string", "solution_table:string", "options:map<string>");

    public MatchGraphRequest(String graphName, List<String> samplePoints, String solveMethod, String solutionTable, Map<String, String> options) {
        super(SCHEMA$, graphName, samplePoints, solveMethod, solutionTable, options);
    }
}
