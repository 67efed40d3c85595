// Stand-in for the database's public client API (the maker's package): the InsertRecordsFromFilesRequest request record.
package com.midadex.protocol;

import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;

public class InsertRecordsFromFilesRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(InsertRecordsFromFilesRequest.class, "table_name:string", "filepaths:string[]", "modify_columns:map<map<string>>", "create_table_options:map<string>", "options:map<string>");

    public InsertRecordsFromFilesRequest(String tableName, List<String> filepaths, Map<String, Map<String, String>> modifyColumns, Map<String, String> createTableOptions, Map<String, String> options) {
        super(SCHEMA$, tableName, filepaths, modifyColumns, createTableOptions, options);
    }
}
