// Stand-in for the database's public client API (the maker's package): the AlterSchemaRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class AlterSchemaRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(AlterSchemaRequest.class, "schema_name:string", "action:string", "value:string", "options:map<string>");

    public AlterSchemaRequest(String schemaName, String action, String value, Map<String, String> options) {
        super(SCHEMA$, schemaName, action, value, options);
    }
}
