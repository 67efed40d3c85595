// Stand-in for the database's public client API (the maker's package): the GrantPermissionRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class GrantPermissionRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(GrantPermissionRequest.class, "principal:string", "object:string", "object_type:string", "permission:string", "options:map<string>");

    public GrantPermissionRequest(String principal, String object, String objectType, String permission, Map<String, String> options) {
        super(SCHEMA$, principal, object, objectType, permission, options);
    }
}
