// Stand-in for the database's public client API (the maker's package): the AdminVerifyDbRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class AdminVerifyDbRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(AdminVerifyDbRequest.class, "options:map<string>");

    public AdminVerifyDbRequest(Map<String, String> options) {
        super(SCHEMA$, options);
    }
}
