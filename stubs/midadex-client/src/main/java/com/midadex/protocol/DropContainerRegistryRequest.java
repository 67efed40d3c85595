// Stand-in for the database's public client API (the maker's package): the DropContainerRegistryRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class DropContainerRegistryRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(DropContainerRegistryRequest.class, "registry_name:string", "options:map<string>");

    public DropContainerRegistryRequest(String registryName, Map<String, String> options) {
        super(SCHEMA$, registryName, options);
    }
}
