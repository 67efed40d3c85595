// Stand-in for the database's public client API (the maker's package): the AdminRepairTableRequest request record.
package com.midadex.protocol;

import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;

public class AdminRepairTableRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(AdminRepairTableRequest.class, "table_names:string[]", "table_types:map<string>", "options:map<string>");

    public AdminRepairTableRequest(List<String> tableNames, Map<String, String> tableTypes, Map<String, String> options) {
        super(SCHEMA$, tableNames, tableTypes, options);
    }
}
