// Stand-in for the database's public client API (the maker's package): the FilterRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class FilterRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(FilterRequest.class, "table_name:string", "view_name:string", "expression:string", "options:map<string>");

    public FilterRequest(String tableName, String viewName, String expression, Map<String, String> options) {
        super(SCHEMA$, tableName, viewName, expression, options);
    }
}
