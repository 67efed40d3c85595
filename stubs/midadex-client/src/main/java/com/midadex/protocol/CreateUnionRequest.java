// Stand-in for the database's public client API (the maker's package): the CreateUnionRequest request record.
package com.midadex.protocol;

import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;

public class CreateUnionRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(CreateUnionRequest.class, "table_name:string", "table_names:string[]", "input_column_names:string[][]", "output_column_names:string[]", "options:map<string>");

    public CreateUnionRequest() {
        super(SCHEMA$);
    }

    public CreateUnionRequest(String tableName, List<String> tableNames, List<List<String>> inputColumnNames, List<String> outputColumnNames, Map<String, String> options) {
        super(SCHEMA$, tableName, tableNames, inputColumnNames, outputColumnNames, options);
    }

    public List<String> getTableNames() { return value(1); }
    public void setTableName(String tableName) { put(0, tableName); }
    public void setTableNames(List<String> tableNames) { put(1, tableNames); }
    public void setInputColumnNames(List<List<String>> inputColumnNames) { put(2, inputColumnNames); }
    public void setOutputColumnNames(List<String> outputColumnNames) { put(3, outputColumnNames); }
    public void setOptions(Map<String, String> options) { put(4, options); }
}
