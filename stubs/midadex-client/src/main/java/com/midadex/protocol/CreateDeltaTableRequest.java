// Stand-in for the database's public client API (the maker's package): the CreateDeltaTableRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class CreateDeltaTableRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(CreateDeltaTableRequest.class, "delta_table_name:string", "table_name:string", "options:map<string>");

    public CreateDeltaTableRequest(String deltaTableName, String tableName, Map<String, String> options) {
        super(SCHEMA$, deltaTableName, tableName, options);
    }
}
