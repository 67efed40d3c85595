// Stand-in for the database's public client API (the maker's package): the GrantRoleRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class GrantRoleRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(GrantRoleRequest.class, "role:string", "member:string", "options:map<string>");

    public GrantRoleRequest(String role, String member, Map<String, String> options) {
        super(SCHEMA$, role, member, options);
    }
}
