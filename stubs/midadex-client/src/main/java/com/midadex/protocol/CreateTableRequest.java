// Stand-in for the database's public client API (the maker's package): the CreateTableRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class CreateTableRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(CreateTableRequest.class, "table_name:string", "type_id:string", "options:map<string>");

    public CreateTableRequest(String tableName, String typeId, Map<String, String> options) {
        super(SCHEMA$, tableName, typeId, options);
    }
}
