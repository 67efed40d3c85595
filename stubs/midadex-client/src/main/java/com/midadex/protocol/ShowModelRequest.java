// Stand-in for the database's public client API (the maker's package): the ShowModelRequest request record.
package com.midadex.protocol;

import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;

public class ShowModelRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(ShowModelRequest.class, "model_names:string[]", "options:map<string>");

    public ShowModelRequest(List<String> modelNames, Map<String, String> options) {
        super(SCHEMA$, modelNames, options);
    }
}
