// Stand-in for the database's public client API (the maker's package): the ShowSystemPropertiesResponse response record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class ShowSystemPropertiesResponse extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(ShowSystemPropertiesResponse.class, "property_map:map<string>");

    public ShowSystemPropertiesResponse() {
        super(SCHEMA$);
    }

    public Map<String, String> getPropertyMap() { return value(0); }
}
