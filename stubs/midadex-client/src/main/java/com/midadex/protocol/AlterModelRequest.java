// Stand-in for the database's public client API (the maker's package): the AlterModelRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class AlterModelRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(AlterModelRequest.class, "model_name:string", "action:string", "value:string", "options:map<string>");

    public AlterModelRequest(String modelName, String action, String value, Map<String, String> options) {
        super(SCHEMA$, modelName, action, value, options);
    }
}
