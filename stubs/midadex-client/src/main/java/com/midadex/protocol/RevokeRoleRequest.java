// Stand-in for the database's public client API (the maker's package): the RevokeRoleRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class RevokeRoleRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(RevokeRoleRequest.class, "role:string", "member:string", "options:map<string>");

    public RevokeRoleRequest(String role, String member, Map<String, String> options) {
        super(SCHEMA$, role, member, options);
    }
}
