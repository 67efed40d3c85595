// Stand-in for the database's public client API (the maker's package): the EvaluateModelRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class EvaluateModelRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(EvaluateModelRequest.class, "model_name:string", "replicas:int", "deployment_mode:string", "source_table:string", "destination_table:string", "options:map<string>");

    public EvaluateModelRequest(String modelName, Integer replicas, String deploymentMode, String sourceTable, String destinationTable, Map<String, String> options) {
        super(SCHEMA$, modelName, replicas, deploymentMode, sourceTable, destinationTable, options);
    }
}
