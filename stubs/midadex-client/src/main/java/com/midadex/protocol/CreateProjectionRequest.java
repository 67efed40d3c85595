// Stand-in for the database's public client API (the maker's package): the CreateProjectionRequest request record.
package com.midadex.protocol;

import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;

public class CreateProjectionRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(CreateProjectionRequest.class, "table_name:string", "projection_name:string", "column_names:string[]", "options:map<string>");

    public CreateProjectionRequest() {
        super(SCHEMA$);
    }

    public CreateProjectionRequest(String tableName, String projectionName, List<String> columnNames, Map<String, String> options) {
        super(SCHEMA$, tableName, projectionName, columnNames, options);
    }

    public String getTableName() { return value(0); }
    public void setTableName(String tableName) { put(0, tableName); }
    public void setProjectionName(String projectionName) { put(1, projectionName); }
    public void setColumnNames(List<String> columnNames) { put(2, columnNames); }
    public void setOptions(Map<String, String> options) { put(3, options); }
}
