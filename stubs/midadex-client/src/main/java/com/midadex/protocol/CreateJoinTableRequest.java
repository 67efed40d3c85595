// Stand-in for the database's public client API (the maker's package): the CreateJoinTableRequest request record.
package com.midadex.protocol;

import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;

public class CreateJoinTableRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(CreateJoinTableRequest.class, "join_table_name:string", "table_names:string[]", "column_names:string[]", "expressions:string[]", "options:map<string>");

    public CreateJoinTableRequest() {
        super(SCHEMA$);
    }

    public CreateJoinTableRequest(String joinTableName, List<String> tableNames, List<String> columnNames, List<String> expressions, Map<String, String> options) {
        super(SCHEMA$, joinTableName, tableNames, columnNames, expressions, options);
    }

    public List<String> getTableNames() { return value(1); }
    public List<String> getColumnNames() { return value(2); }
    public List<String> getExpressions() { return value(3); }
    public void setJoinTableName(String joinTableName) { put(0, joinTableName); }
    public void setTableNames(List<String> tableNames) { put(1, tableNames); }
    public void setColumnNames(List<String> columnNames) { put(2, columnNames); }
    public void setExpressions(List<String> expressions) { put(3, expressions); }
    public void setOptions(Map<String, String> options) { put(4, options); }
}
