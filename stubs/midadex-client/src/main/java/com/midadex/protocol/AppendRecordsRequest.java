// Stand-in for the database's public client API (the maker's package): the AppendRecordsRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class AppendRecordsRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(AppendRecordsRequest.class, "table_name:string", "source_table_name:string", "field_map:map<string>", "options:map<string>");

    public AppendRecordsRequest(String tableName, String sourceTableName, Map<String, String> fieldMap, Map<String, String> options) {
        super(SCHEMA$, tableName, sourceTableName, fieldMap, options);
    }
}
