// Stand-in for the database's public client API (the maker's package): the DropModelRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class DropModelRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(DropModelRequest.class, "model_name:string", "options:map<string>");

    public DropModelRequest(String modelName, Map<String, String> options) {
        super(SCHEMA$, modelName, options);
    }
}
