// Stand-in for the database's public client API (the maker's package): the FilterByStringRequest request record.
package com.midadex.protocol;

import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;

public class FilterByStringRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(FilterByStringRequest.class, "table_name:string", "view_name:string", "expression:string", "mode:string", "column_names:string[]", "options:map<string>");

    public FilterByStringRequest(String tableName, String viewName, String expression, String mode, List<String> columnNames, Map<String, String> options) {
        super(SCHEMA$, tableName, viewName, expression, mode, columnNames, options);
    }
}
