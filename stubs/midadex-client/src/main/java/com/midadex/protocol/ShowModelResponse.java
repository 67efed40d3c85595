// Stand-in for the database's public client API (the maker's package): the ShowModelResponse response record.
package com.midadex.protocol;

import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;

public class ShowModelResponse extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(ShowModelResponse.class, "model_names:string[]", "output_schemas:string[]", "options:map<string>[]");

    public ShowModelResponse() {
        super(SCHEMA$);
    }

    public List<String> getModelNames() { return value(0); }
    public List<String> getOutputSchemas() { return value(1); }
    public List<Map<String, String>> getOptions() { return value(2); }
}
