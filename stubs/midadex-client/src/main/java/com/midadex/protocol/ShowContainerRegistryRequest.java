// Stand-in for the database's public client API (the maker's package): the ShowContainerRegistryRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class ShowContainerRegistryRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(ShowContainerRegistryRequest.class, "registry_name:string", "options:map<string>");

    public ShowContainerRegistryRequest(String registryName, Map<String, String> options) {
        super(SCHEMA$, registryName, options);
    }
}
