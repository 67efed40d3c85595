// Stand-in for the database's public client API (the maker's package): the CreateTableExternalRequest request record.
package com.midadex.protocol;

import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;

public class CreateTableExternalRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(CreateTableExternalRequest.class, "table_name:string", "filepaths:string[]", "modify_columns:map<map<string>>", "create_table_options:map<string>", "options:map<string>");

    public CreateTableExternalRequest(String tableName, List<String> filepaths, Map<String, Map<String, String>> modifyColumns, Map<String, String> createTableOptions, Map<String, String> options) {
        super(SCHEMA$, tableName, filepaths, modifyColumns, createTableOptions, options);
    }
}
