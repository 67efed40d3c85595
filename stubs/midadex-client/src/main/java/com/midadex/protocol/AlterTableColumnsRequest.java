// Stand-in for the database's public client API (the maker's package): the AlterTableColumnsRequest request record.
package com.midadex.protocol;

import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;

public class AlterTableColumnsRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(AlterTableColumnsRequest.class, "table_name:string", "column_alterations:map<string>[]", "options:map<string>");

    public AlterTableColumnsRequest(String tableName, List<Map<String, String>> columnAlterations, Map<String, String> options) {
        super(SCHEMA$, tableName, columnAlterations, options);
    }
}
