// Stand-in for the database's public client API (the maker's package): the RevokePermissionRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class RevokePermissionRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(RevokePermissionRequest.class, "principal:string", "object:string", "object_type:string", "permission:string", "options:map<string>");

    public RevokePermissionRequest(String principal, String object, String objectType, String permission, Map<String, String> options) {
        super(SCHEMA$, principal, object, objectType, permission, options);
    }
}
