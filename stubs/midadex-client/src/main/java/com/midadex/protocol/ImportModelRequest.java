// Stand-in for the database's public client API (the maker's package): the ImportModelRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class ImportModelRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(ImportModelRequest.class, "model_name:string", "registry_name:string", "container:string", "run_function:string", "model_type:string", "options:map<string>");

    public ImportModelRequest(String modelName, String registryName, String container, String runFunction, String modelType, Map<String, String> options) {
        super(SCHEMA$, modelName, registryName, container, runFunction, modelType, options);
    }
}
