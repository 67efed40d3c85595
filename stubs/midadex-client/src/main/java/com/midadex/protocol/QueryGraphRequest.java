// Stand-in for the database's public client API (the maker's package): the QueryGraphRequest request record.
package com.midadex.protocol;

import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;

public class QueryGraphRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(QueryGraphRequest.class, "graph_name:string", "queries:string[]", "restrictions:string[]", "adjacency_table:string", "rings:int", "options:map<string>");

    public QueryGraphRequest(String graphName, List<String> queries, List<String> restrictions, String adjacencyTable, Integer rings, Map<String, String> options) {
        super(SCHEMA$, graphName, queries, restrictions, adjacencyTable, rings, options);
    }
}
