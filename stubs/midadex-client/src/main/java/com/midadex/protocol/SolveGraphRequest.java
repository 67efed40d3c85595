// Stand-in for the database's public client API (the maker's package): the SolveGraphRequest request record.
package com.midadex.protocol;

import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;

public class SolveGraphRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(SolveGraphRequest.class, "graph_name:string", "weights_on_edges:string[]", "restrictions:string[]", "solver_type:string", "source_nodes:string[]", "destination_nodes:string[]", "solution_table:string", "options:map<string>");

    public SolveGraphRequest(String graphName, List<String> weightsOnEdges, List<String> restrictions, String solverType, List<String> sourceNodes, List<String> destinationNodes, String solutionTable, Map<String, String> options) {
        super(SCHEMA$, graphName, weightsOnEdges, restrictions, solverType, sourceNodes, destinationNodes, solutionTable, options);
    }
}
