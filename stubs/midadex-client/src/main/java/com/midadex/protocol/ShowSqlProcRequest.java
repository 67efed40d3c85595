// Stand-in for the database's public client API (the maker's package): the ShowSqlProcRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class ShowSqlProcRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(ShowSqlProcRequest.class, "procedure_name:string", "options:map<string>");

    public ShowSqlProcRequest(String procedureName, Map<String, String> options) {
        super(SCHEMA$, procedureName, options);
    }
}
