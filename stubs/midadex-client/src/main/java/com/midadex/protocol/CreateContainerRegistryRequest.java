// Stand-in for the database's public client API (the maker's package): the CreateContainerRegistryRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class CreateContainerRegistryRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(CreateContainerRegistryRequest.class, "registry_name:string", "uri:string", "credential:string", "options:map<string>");

    public CreateContainerRegistryRequest(String registryName, String uri, String credential, Map<String, String> options) {
        super(SCHEMA$, registryName, uri, credential, options);
    }
}
