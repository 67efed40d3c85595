// Stand-in for the database's public client API (the maker's package): the ShowSqlProcResponse response record.
package com.midadex.protocol;

import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;

public class ShowSqlProcResponse extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(ShowSqlProcResponse.class, "procedure_names:string[]", "procedure_definitions:string[]", "additional_info:map<string>[]");

    public ShowSqlProcResponse() {
        super(SCHEMA$);
    }

    public List<String> getProcedureNames() { return value(0); }
    public List<String> getProcedureDefinitions() { return value(1); }
    public List<Map<String, String>> getAdditionalInfo() { return value(2); }
}
