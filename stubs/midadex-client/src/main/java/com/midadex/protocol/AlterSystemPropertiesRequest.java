// Stand-in for the database's public client API (the maker's package): the AlterSystemPropertiesRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class AlterSystemPropertiesRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(AlterSystemPropertiesRequest.class, "property_updates_map:map<string>", "options:map<string>");

    public AlterSystemPropertiesRequest(Map<String, String> propertyUpdatesMap, Map<String, String> options) {
        super(SCHEMA$, propertyUpdatesMap, options);
    }
}
