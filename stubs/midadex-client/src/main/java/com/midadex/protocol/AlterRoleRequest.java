// Stand-in for the database's public client API (the maker's package): the AlterRoleRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class AlterRoleRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(AlterRoleRequest.class, "name:string", "action:string", "value:string", "options:map<string>");

    public AlterRoleRequest(String name, String action, String value, Map<String, String> options) {
        super(SCHEMA$, name, action, value, options);
    }
}
