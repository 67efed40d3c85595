// Stand-in for the database's public client API (the maker's package): the CreateMaterializedViewRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class CreateMaterializedViewRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(CreateMaterializedViewRequest.class, "table_name:string", "options:map<string>");

    public CreateMaterializedViewRequest(String tableName, Map<String, String> options) {
        super(SCHEMA$, tableName, options);
    }
}
