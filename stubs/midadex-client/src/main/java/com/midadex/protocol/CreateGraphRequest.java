// Stand-in for the database's public client API (the maker's package): the CreateGraphRequest request record.
package com.midadex.protocol;

import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;

public class CreateGraphRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(CreateGraphRequest.class, "graph_name:string", "directed_graph:boolean", "nodes:string[]", "edges:string[]", "weights:string[]", "restrictions:string[]", "options:map<string>");

    public CreateGraphRequest(String graphName, Boolean directedGraph, List<String> nodes, List<String> edges, List<String> weights, List<String> restrictions, Map<String, String> options) {
        super(SCHEMA$, graphName, directedGraph, nodes, edges, weights, restrictions, options);
    }
}
