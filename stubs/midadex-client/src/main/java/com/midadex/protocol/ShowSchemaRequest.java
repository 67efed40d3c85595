// Stand-in for the database's public client API (the maker's package): the ShowSchemaRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class ShowSchemaRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(ShowSchemaRequest.class, "schema_name:string", "options:map<string>");

    public ShowSchemaRequest(String schemaName, Map<String, String> options) {
        super(SCHEMA$, schemaName, options);
    }
}
