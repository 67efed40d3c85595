// Stand-in for the database's public client API (the maker's package): the CreateSchemaRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class CreateSchemaRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(CreateSchemaRequest.class, "schema_name:string", "options:map<string>");

    public CreateSchemaRequest(String schemaName, Map<String, String> options) {
        super(SCHEMA$, schemaName, options);
    }
}
