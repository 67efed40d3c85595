// Stand-in for the database's public client API (the maker's package): the ShowGraphRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class ShowGraphRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(ShowGraphRequest.class, "graph_name:string", "options:map<string>");

    public ShowGraphRequest(String graphName, Map<String, String> options) {
        super(SCHEMA$, graphName, options);
    }
}
