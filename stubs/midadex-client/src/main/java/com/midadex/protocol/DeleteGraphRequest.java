// Stand-in for the database's public client API (the maker's package): the DeleteGraphRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class DeleteGraphRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(DeleteGraphRequest.class, "graph_name:string", "options:map<string>");

    public DeleteGraphRequest(String graphName, Map<String, String> options) {
        super(SCHEMA$, graphName, options);
    }
}
