// Stand-in for the database's public client API (the maker's package): the InsertRecordsFromQueryRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class InsertRecordsFromQueryRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(InsertRecordsFromQueryRequest.class, "table_name:string", "remote_query:string", "modify_columns:map<map<string>>", "create_table_options:map<string>", "options:map<string>");

    public InsertRecordsFromQueryRequest(String tableName, String remoteQuery, Map<String, Map<String, String>> modifyColumns, Map<String, String> createTableOptions, Map<String, String> options) {
        super(SCHEMA$, tableName, remoteQuery, modifyColumns, createTableOptions, options);
    }
}
