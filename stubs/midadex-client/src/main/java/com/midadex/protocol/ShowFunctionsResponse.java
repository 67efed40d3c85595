// Stand-in for the database's public client API (the maker's package): the ShowFunctionsResponse response record.
package com.midadex.protocol;

import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;

public class ShowFunctionsResponse extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(ShowFunctionsResponse.class, "function_names:string[]", "return_types:string[]", "parameters:string[][]", "optional_parameter_count:int[]", "flags:int[]", "type_schemas:string[]", "properties:map<string[]>[]");

    public ShowFunctionsResponse() {
        super(SCHEMA$);
    }

    public List<String> getFunctionNames() { return value(0); }
    public List<String> getReturnTypes() { return value(1); }
    public List<List<String>> getParameters() { return value(2); }
    public List<Integer> getOptionalParameterCount() { return value(3); }
    public List<Integer> getFlags() { return value(4); }
    public List<String> getTypeSchemas() { return value(5); }
    public List<Map<String, List<String>>> getProperties() { return value(6); }
}
