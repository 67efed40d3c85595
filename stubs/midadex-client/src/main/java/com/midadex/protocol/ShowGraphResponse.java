// Stand-in for the database's public client API (the maker's package): the ShowGraphResponse response record.
package com.midadex.protocol;

import java.util.List;

import org.apache.avro.Schema;

public class ShowGraphResponse extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(ShowGraphResponse.class, "graph_names:string[]", "is_partitioned:boolean[]", "is_persisted:boolean[]", "original_request:string[]");

    public ShowGraphResponse() {
        super(SCHEMA$);
    }

    public List<String> getGraphNames() { return value(0); }
    public List<Boolean> getIsPartitioned() { return value(1); }
    public List<Boolean> getIsPersisted() { return value(2); }
    public List<String> getOriginalRequest() { return value(3); }
}
