// Stand-in for the database's public client API (the maker's package): the ModifyGraphRequest request record.
package com.midadex.protocol;

import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;

public class ModifyGraphRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(ModifyGraphRequest.class, "graph_name:string", "nodes:string[]", "edges:string[]", "weights:string[]", "restrictions:string[]", "options:map<string>");

    public ModifyGraphRequest(String graphName, List<String> nodes, List<String> edges, List<String> weights, List<String> restrictions, Map<String, String> options) {
        super(SCHEMA$, graphName, nodes, edges, weights, restrictions, options);
    }
}
