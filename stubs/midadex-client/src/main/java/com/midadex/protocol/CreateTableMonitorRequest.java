// Stand-in for the database's public client API (the maker's package): the CreateTableMonitorRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class CreateTableMonitorRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(CreateTableMonitorRequest.class, "table_name:string", "options:map<string>");

    public CreateTableMonitorRequest(String tableName, Map<String, String> options) {
        super(SCHEMA$, tableName, options);
    }
}
