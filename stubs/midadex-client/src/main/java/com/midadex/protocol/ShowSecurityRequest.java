// Stand-in for the database's public client API (the maker's package): the ShowSecurityRequest request record.
package com.midadex.protocol;

import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;

public class ShowSecurityRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(ShowSecurityRequest.class, "names:string[]", "options:map<string>");

    public ShowSecurityRequest(List<String> names, Map<String, String> options) {
        super(SCHEMA$, names, options);
    }
}
