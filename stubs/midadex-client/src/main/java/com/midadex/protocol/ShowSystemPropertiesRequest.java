// Stand-in for the database's public client API (the maker's package): the ShowSystemPropertiesRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class ShowSystemPropertiesRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(ShowSystemPropertiesRequest.class, "options:map<string>");

    public ShowSystemPropertiesRequest(Map<String, String> options) {
        super(SCHEMA$, options);
    }
}
