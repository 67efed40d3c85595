// Stand-in for the database's public client API (the maker's package): the HasPermissionRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class HasPermissionRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(HasPermissionRequest.class, "principal:string", "object:string", "object_type:string", "permission:string", "options:map<string>");

    public HasPermissionRequest(String principal, String object, String objectType, String permission, Map<String, String> options) {
        super(SCHEMA$, principal, object, objectType, permission, options);
    }
}
