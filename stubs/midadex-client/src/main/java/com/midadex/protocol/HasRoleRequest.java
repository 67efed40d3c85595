// Stand-in for the database's public client API (the maker's package): the HasRoleRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class HasRoleRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(HasRoleRequest.class, "principal:string", "role:string", "options:map<string>");

    public HasRoleRequest(String principal, String role, Map<String, String> options) {
        super(SCHEMA$, principal, role, options);
    }
}
