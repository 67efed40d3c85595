// Stand-in for the database's public client API (the maker's package): the ShowDatasourceRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class ShowDatasourceRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(ShowDatasourceRequest.class, "name:string", "options:map<string>");

    public ShowDatasourceRequest(String name, Map<String, String> options) {
        super(SCHEMA$, name, options);
    }
}
