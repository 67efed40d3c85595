// Stand-in for the database's public client API (the maker's package): the AlterTableRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class AlterTableRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(AlterTableRequest.class, "table_name:string", "action:string", "value:string", "options:map<string>");

    public AlterTableRequest() {
        super(SCHEMA$);
    }

    public AlterTableRequest(String tableName, String action, String value, Map<String, String> options) {
        super(SCHEMA$, tableName, action, value, options);
    }

    public String getTableName() { return value(0); }
    public String getAction() { return value(1); }
    public String getValue() { return value(2); }
    public Map<String, String> getOptions() { return value(3); }
    public void setTableName(String tableName) { put(0, tableName); }
    public void setAction(String action) { put(1, action); }
    public void setValue(String value) { put(2, value); }
}
